// Wrapped around the io.cydeto.platform.crypto stub: require('crypto').randomBytes(size).
var native = io.cydeto.platform.crypto;
NKScripting.modules.crypto = {
    randomBytes: function (size) { return native.getRandomBytesSync(size); }
};
