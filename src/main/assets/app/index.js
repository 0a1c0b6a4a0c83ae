// The plain brain app: tells the native side that the application is ready and the brain loaded.
process.emit('nk.jsApplicationReady');
io.cydeto.platform.nkBrainContext.notifyBrainDidLoad();
