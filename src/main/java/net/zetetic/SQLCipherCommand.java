/*
 * A single shared instance serves every request, and init must run before any other call because
 * it supplies the context and executor the other methods use. startDatabase opens a database by
 * name and keeps the handle in the databases map. queue later looks that handle up on the executor
 * thread and runs each statement through runQuery, which picks a read or a write path from the
 * statement's first word. Two locks keep order: the map's monitor guards lookups and removals, and
 * each handle's own monitor keeps a whole batch and a close from overlapping.
 */
package net.zetetic;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Runs the app's SQLCipher requests: opens, closes and deletes databases kept where Android keeps
 * app databases, and runs SQL batches on the executor, one batch at a time per database. A batch
 * answers one result per query id: {"qid", "type": "success", "result": {"rows", "rowsAffected",
 * "insertId"}} or {"qid", "type": "error", "result": {"message"}}.
 */
public class SQLCipherCommand {
    public enum Action {
        open,
        close,
        delete,
        executeSqlBatch,
        backgroundExecuteSqlBatch
    }

    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from making two
     * instances.
     */
    private static SQLCipherCommand instance;

    /**
     * Keyed by the name callers pass; the same name always maps to the same file under the app's
     * database directory.
     */
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    /**
     * Stays null until init, and that null is the only sign that init has not run yet.
     */
    private Context context;
    private ExecutorService executor;

    public static synchronized SQLCipherCommand getInstance() {
        if (instance == null) {
            instance = new SQLCipherCommand();
        }
        return instance;
    }

    /** Only the first call takes effect. */
    public synchronized void init(Context context, ExecutorService executor) {
        // Later calls keep the first executor and context; the application context is kept so the
        // instance does not hold on to the caller's activity.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            this.executor = executor;
            // SQLCipher's native libraries must be loaded before the first openOrCreateDatabase in
            // getDatabase.
            SQLiteDatabase.loadLibs(this.context);
        }
    }

    /** Opens the database (created when missing); false, with the error reported, when it fails. */
    public boolean startDatabase(String dbName, String key, SQLCipherCallback callback) {
        try {
            getDatabase(dbName, key);
            return true;
        } catch (Exception e) {
            // A wrong key or an unreadable file surfaces here, as an exception from
            // openOrCreateDatabase.
            callback.error("Unable to open database " + dbName + ": " + e.getMessage());
            return false;
        }
    }

    public void closeDatabase(String dbName, SQLCipherCallback callback) {
        // Closing a name that was never opened is not an error, so the callback always reports
        // success.
        close(dbName);
        callback.success();
    }

    public void deleteDatabase(String dbName, SQLCipherCallback callback) {
        // The handle is closed before the file is removed; deleteDatabase returns false when there
        // is no file of that name.
        close(dbName);
        if (context.deleteDatabase(dbName)) {
            callback.success();
        } else {
            callback.error("Unable to delete database " + dbName);
        }
    }

    private void close(String dbName) {
        SQLiteDatabase db;
        synchronized (databases) {
            // The entry is removed under the map lock, but the close runs outside it, so waiting
            // here never blocks lookups for other databases.
            db = databases.remove(dbName);
        }
        if (db != null) {
            // queue holds this same monitor for a whole batch, so the close waits until any
            // running batch on this handle finishes.
            synchronized (db) {
                db.close();
            }
        }
    }

    /** Runs the queries in order on the executor and answers their results in one array. */
    public void queue(final SQLCipherCallback callback, final String dbName, final String[] sql,
                      final String[] queryIds, final JSONArray[] params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db;
                // The lookup happens when the task runs, not when it is queued, so a database
                // closed in between gets the "not open" error.
                synchronized (databases) {
                    db = databases.get(dbName);
                }
                if (db == null) {
                    callback.error("Database not open: " + dbName);
                    return;
                }
                JSONArray results = new JSONArray();
                // Holding the handle's monitor for the whole loop keeps batches on one database
                // from interleaving; batches on different databases still run in parallel.
                synchronized (db) {
                    // sql drives the count, and queryIds and params are read at the same index. A
                    // failing statement only yields an error entry: with three statements where
                    // the second fails, the results are success, error, success, and nothing is
                    // rolled back.
                    for (int i = 0; i < sql.length; i++) {
                        results.put(runQuery(db, queryIds[i], sql[i], params[i]));
                    }
                }
                callback.success(results);
            }
        });
    }

    private SQLiteDatabase getDatabase(String dbName, String key) {
        synchronized (databases) {
            SQLiteDatabase db = databases.get(dbName);
            // A handle closed outside this class is reopened; for a handle that is already open,
            // the key is not used.
            if (db == null || !db.isOpen()) {
                File file = context.getDatabasePath(dbName);
                // Creates the database directory when it does not exist yet, so
                // openOrCreateDatabase can create the file.
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, key, null);
                databases.put(dbName, db);
            }
            return db;
        }
    }

    private JSONObject runQuery(SQLiteDatabase db, String queryId, String sql, JSONArray params) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("qid", queryId);
            JSONObject result = new JSONObject();
            // "  select * from t" gives "SELECT"; Locale.ROOT keeps the upper-casing the same
            // under every device locale.
            String verb = sql.trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
            if (verb.equals("SELECT") || verb.equals("PRAGMA") || verb.equals("WITH")) {
                // rawQuery binds only strings, so a parameter list of [5, null] becomes {"5",
                // null}.
                String[] args = new String[params == null ? 0 : params.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = params.isNull(i) ? null : params.getString(i);
                }
                result.put("rows", readRows(db.rawQuery(sql, args)));
            } else {
                // execSQL takes objects, so numbers keep their JSON type when they are bound.
                Object[] args = new Object[params == null ? 0 : params.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = params.isNull(i) ? null : params.get(i);
                }
                db.execSQL(sql, args);
                // Read right after execSQL, on the same connection and under the handle's lock:
                // inserting one row that gets rowid 7 gives rowsAffected 1 and insertId 7.
                Cursor cursor = db.rawQuery("SELECT changes(), last_insert_rowid()", null);
                cursor.moveToFirst();
                result.put("rowsAffected", cursor.getInt(0));
                result.put("insertId", cursor.getLong(1));
                cursor.close();
                // Every success result carries a rows key, even for writes.
                result.put("rows", new JSONArray());
            }
            answer.put("type", "success");
            answer.put("result", result);
        } catch (Exception e) {
            try {
                answer.put("type", "error");
                // getMessage can be null, and String.valueOf turns that into the text "null"; the
                // qid written earlier stays in the answer.
                answer.put("result", new JSONObject().put("message", String.valueOf(e.getMessage())));
            } catch (JSONException ignored) {
                // the keys are plain strings
            }
        }
        return answer;
    }

    /**
     * Each row becomes an object keyed by column name, so a repeated column name keeps its last
     * value. Integers are read as long, floats as double, SQL NULL as JSON null, and any other
     * type as a string; the cursor is always closed.
     */
    private JSONArray readRows(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    switch (cursor.getType(c)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(c), JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(c), cursor.getLong(c));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(c), cursor.getDouble(c));
                            break;
                        default:
                            row.put(cursor.getColumnName(c), cursor.getString(c));
                    }
                }
                rows.put(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
