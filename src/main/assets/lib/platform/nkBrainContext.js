// Wrapped by NKCBrainContext around the io.cydeto.platform.nkBrainContext stub: require('nkBrainContext').
// The export emits 'nk.appReady' once the app has emitted 'nk.jsApplicationReady' on process.
NKScripting.modules.nkBrainContext = io.cydeto.platform.nkBrainContext;
