// The script side of the engine's bridge (NKEngineAndroidWebView): the generated stubs call
// NKScripting.exportPlugin / exportClass / exportInterface; exported methods reach Java through
// NKScriptingBridge.invoke(target, method, JSON arguments), functions passed as NKScripting.callbacks.
(function (global) {
    var bridge = global.NKScriptingBridge;
    var callbacks = [];
    var instances = {};

    var events = {
        on: function (name, listener) {
            var all = this.$nkevents || (this.$nkevents = {});
            (all[name] = all[name] || []).push(listener);
            return this;
        },
        once: function (name, listener) {
            var self = this;
            function once() {
                self.removeListener(name, once);
                listener.apply(self, arguments);
            }
            return this.on(name, once);
        },
        removeListener: function (name, listener) {
            var list = (this.$nkevents && this.$nkevents[name]) || [];
            if (list.indexOf(listener) >= 0) list.splice(list.indexOf(listener), 1);
            return this;
        },
        emit: function (name) {
            var list = ((this.$nkevents && this.$nkevents[name]) || []).slice();
            var args = Array.prototype.slice.call(arguments, 1);
            for (var i = 0; i < list.length; i++) list[i].apply(this, args);
            return list.length > 0;
        }
    };

    function call(target, method, args) {
        var list = [];
        for (var i = 0; i < args.length; i++) {
            if (typeof args[i] === 'function') {
                callbacks.push(args[i]);
                list.push({ $nkcb: callbacks.length - 1 });
            } else {
                list.push(args[i]);
            }
        }
        var answer = JSON.parse(bridge.invoke(target, method, JSON.stringify(list)));
        if (!Array.isArray(answer)) throw new Error(answer.error);
        return answer[0];
    }

    function method(target, name) {
        return function () {
            return call(target || this.$nkid, name, arguments);
        };
    }

    function define(namespace, value) {
        var parts = namespace.split('.'), parent = global;
        for (var i = 0; i < parts.length - 1; i++) parent = parent[parts[i]] = parent[parts[i]] || {};
        return (parent[parts[parts.length - 1]] = value);
    }

    function lookup(namespace) {
        return namespace.split('.').reduce(function (value, part) { return value && value[part]; }, global);
    }

    global.NKScripting = {
        callbacks: callbacks,
        instances: instances,
        modules: {},
        events: events,
        exportPlugin: function (namespace, methods) {
            var plugin = define(namespace, Object.create(events));
            plugin.$nkid = namespace;
            methods.forEach(function (name) { plugin[name] = method(namespace, name); });
            return plugin;
        },
        exportClass: function (namespace, methods) {
            var type = define(namespace, function () {});
            type.prototype = Object.create(events);
            methods.forEach(function (name) { type.prototype[name] = method(null, name); });
            return type;
        },
        exportInterface: function (namespace) {
            return define(namespace, global[namespace]);
        },
        instance: function (id, namespace) {
            var type = namespace && lookup(namespace);
            var object = Object.create(type ? type.prototype : events);
            object.$nkid = id;
            return (instances[id] = object);
        }
    };
})(this);
