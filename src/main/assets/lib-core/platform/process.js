// Wrapped by NKCProcess around the io.cydeto.platform.process stub, after the process values.
var native = io.cydeto.platform.process;
process.nextTick = function (callback) {
    var args = Array.prototype.slice.call(arguments, 1);
    native.nextTick(function () { callback.apply(null, args); });
};
process.emit = function (event, data) {
    native.emit(event, data === undefined ? null : data);
};
NKScripting.modules.process = process;
