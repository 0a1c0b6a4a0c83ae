// Wrapped around the io.cydeto.platform.fs stub: require('fs'). Paths are relative to the data
// directory; file contents are text (written through Base64).
var native = io.cydeto.platform.fs;
function base64(text) { return btoa(unescape(encodeURIComponent(text))); }
function stats(stat) {
    if (!stat || !stat.filetype) return null;
    return {
        size: stat.size,
        mtime: new Date(stat.mtime),
        isDirectory: function () { return stat.filetype === 'Directory'; },
        isFile: function () { return stat.filetype === 'File'; }
    };
}
NKScripting.modules.fs = {
    existsSync: function (path) { return native.existsSync(path); },
    statSync: function (path) {
        var stat = stats(native.statSync(path));
        if (!stat) throw new Error('ENOENT: ' + path);
        return stat;
    },
    stat: function (path, callback) {
        native.statAsync(path, function (error, stat) { callback(error ? new Error(error) : null, stats(stat)); });
    },
    readdirSync: function (path) { return native.getDirectorySync(path); },
    readdir: function (path, callback) { native.getDirectoryAsync(path, callback); },
    readFileSync: function (path) { return native.getContentSync({ path: path }); },
    readFile: function (path, callback) { native.getContentAsync({ path: path }, callback); },
    writeFileSync: function (path, text) { return native.writeContentSync({ path: path }, base64(text)); },
    writeFile: function (path, text, callback) {
        native.writeContentAsync({ path: path }, base64(text), callback || function () {});
    },
    mkdirSync: function (path) { return native.mkdirSync(path); },
    rmdirSync: function (path) { return native.rmdirSync(path); },
    renameSync: function (path, target) { return native.moveSync(path, target); },
    unlinkSync: function (path) { return native.unlinkSync(path); },
    getSourceSync: function (id) { return native.getSourceSync(id); },
    tmpdir: function () { return native.getTempDirectorySync(); }
};
