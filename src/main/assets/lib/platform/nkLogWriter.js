// Wrapped by NKLoggerPlugin around the io.cydeto.platform.nkLogWriterPlugin stub:
// require('nkLogWriter').info / warn / debug / error(message) go to the native log.
NKScripting.modules.nkLogWriter = io.cydeto.platform.nkLogWriterPlugin;
