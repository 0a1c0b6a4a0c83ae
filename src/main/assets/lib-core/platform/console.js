// Wrapped around the io.cydeto.platform.console stub: console output goes to the native log.
var native = io.cydeto.platform.console;
function text(args) {
    return Array.prototype.map.call(args, function (arg) {
        return typeof arg === 'string' ? arg : (arg instanceof Error ? arg.stack || String(arg) : JSON.stringify(arg));
    }).join(' ');
}
this.console = {
    log: function () { native.log(text(arguments)); },
    info: function () { native.log(text(arguments)); },
    warn: function () { native.log(text(arguments)); },
    debug: function () { native.log(text(arguments)); },
    error: function () { native.error(text(arguments)); }
};
NKScripting.modules.console = this.console;
