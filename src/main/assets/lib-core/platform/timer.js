// Wrapped around the io.cydeto.platform.timer stub: the timers run on the Java side.
var native = io.cydeto.platform.timer;
function timer(repeat) {
    return function (callback, delay) {
        var args = Array.prototype.slice.call(arguments, 2);
        var fire = function () { callback.apply(null, args); };
        return repeat ? native.setInterval(fire, delay || 0) : native.setTimeout(fire, delay || 0);
    };
}
this.setTimeout = timer(false);
this.setInterval = timer(true);
this.clearTimeout = this.clearInterval = function (id) {
    if (id) native.clearTimeout(id);
};
this.setImmediate = function (callback) { return setTimeout(callback, 0); };
NKScripting.modules.timers = { setTimeout: setTimeout, setInterval: setInterval, clearTimeout: clearTimeout, clearInterval: clearInterval };
