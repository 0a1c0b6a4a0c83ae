// Runs last (wrapped by NKBootCore): a small module loader over the search paths, through the fs
// export, then the brain app's main from app/package.json.
var fs = io.cydeto.platform.fs;
var cache = {};

function join(dir, id) {
    var parts = [];
    (dir + '/' + id).split('/').forEach(function (part) {
        if (part === '..') parts.pop();
        else if (part && part !== '.') parts.push(part);
    });
    return parts.join('/');
}

function requireFrom(dir) {
    return function require(id) {
        if (NKScripting.modules[id]) return NKScripting.modules[id];
        var path = id.charAt(0) === '.' ? join(dir, id) : id;
        if (!/\.js(on)?$/.test(path)) path += '.js';
        if (cache[path]) return cache[path].exports;
        var source = fs.getSourceSync(path);
        if (!source) throw new Error('Cannot find module ' + id);
        var module = cache[path] = { id: path, exports: {} };
        if (/\.json$/.test(path)) {
            module.exports = JSON.parse(source);
        } else {
            var base = path.substring(0, path.lastIndexOf('/'));
            new Function('module', 'exports', 'require', '__filename', '__dirname', source + '\n//# sourceURL=' + path)
                (module, module.exports, requireFrom(base), path, base);
        }
        return module.exports;
    };
}

this.require = requireFrom('');
var app = require('app/package.json');
require(join('app', app.main || 'index.js'));
