// Wrapped by NKSQLCipherPlugin around the io.cydeto.platform.nkSqlCipherPlugin stub (the Java object
// itself): require('nkSqlCipherPlugin').exec(success, error, action, args), actions open, close,
// delete, executeSqlBatch, backgroundExecuteSqlBatch. The native side answers each request through
// NKScripting.sqlCipherCallback(id, {status: 1 ok / 2 error, message}).
var native = io.cydeto.platform.nkSqlCipherPlugin;
var pending = {}, next = 0;
NKScripting.sqlCipherCallback = function (id, result) {
    var callbacks = pending[id];
    delete pending[id];
    if (callbacks) callbacks[result.status === 1 ? 0 : 1](result.message);
};
NKScripting.modules.nkSqlCipherPlugin = {
    exec: function (success, error, action, args) {
        var id = String(++next);
        pending[id] = [success || function () {}, error || function () {}];
        native.execute(id, JSON.stringify([id, 'nkSqlCipherPlugin', action, args]), 'NKScripting.sqlCipherCallback');
    }
};
