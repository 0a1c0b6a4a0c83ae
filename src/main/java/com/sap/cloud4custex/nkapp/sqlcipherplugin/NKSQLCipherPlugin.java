/*
 * Bridges JavaScript calls to a shared SQLCipherCommand and sends each outcome back as a
 * JavaScript callback. attachTo stores the script context in a static field and loads one plugin
 * instance. rewriteGeneratedStub folds the plugin's JavaScript library into the global stub.
 * execute parses the JSON command, picks an Action and builds a callback, then dispatches through
 * executeAndPossiblyThrow. Every callback path ends in handleResult, which reads the static
 * context, so attachTo must have run before any result can reach JavaScript.
 */
package com.sap.cloud4custex.nkapp.sqlcipherplugin;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.nkapp.util.Utils;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.SQLCipherCallback;
import net.zetetic.SQLCipherCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
* This exports the cross-platform SQLCipher API to the javascript layer
*
*  This uses the NKScriptExport protocol for javascript access bridging.
*
*/
public class NKSQLCipherPlugin implements NKScriptExport, NKScriptExport.Overrides {
    /**
     * Shared singleton from SQLCipherCommand.getInstance(), initialised in the constructor with
     * this plugin's executor.
     */
    private final SQLCipherCommand command;
    /**
     * A cached pool creates threads on demand and reuses idle ones; it is handed to the command in
     * init.
     */
    private final ExecutorService executor;

    /**
     * Static, so every plugin instance reports results through the most recently attached context.
     * While it is null, handleResult fails, and the exception is caught and only logged.
     */
    private static NKScriptContext mContext = null;
    private final Context appContext;

    /**
     * Enum used to determine if we return an error or success message back to JavaScript.
     */
    public enum Status {
        /**
         * The ordinal is sent as the numeric "status": NO_RESULT is 0, OK is 1 and ERROR is 2.
         */
        NO_RESULT,
        OK,
        ERROR
    }

    /**
     * Public constructor for SQLCipherPlugin.
     */
    public NKSQLCipherPlugin(Context context) {
        super();
        command = SQLCipherCommand.getInstance();
        executor = Executors.newCachedThreadPool();
        appContext = context;
        // The command receives the same executor that is stored in this instance.
        command.init(context, executor);
    }

    /**
     * Install this plugin with the NKScripting engine
     */
    public static void attachTo(Context context, NKScriptContext scriptContext) throws Exception{
        mContext = scriptContext;

        HashMap<String,Object> pluginInfo = new HashMap<>();
        pluginInfo.put("bridge", NKScriptExport.NKScriptExportType.JavascriptInterface);
        pluginInfo.put("js", "lib/platform/nkSqlCipherPlugin.js");

        // Constructing the plugin here runs command.init each time attachTo is called.
        scriptContext.loadPlugin(new NKSQLCipherPlugin(context), "io.cydeto.platform.nkSqlCipherPlugin", pluginInfo);
    }

    /**
     * NKScriptExport delegate
     * For the .global stub, wraps the plugin's javascript library in a loader function
     * placed before the stub and calls that loader after it
     */

    @Override
    public String rewriteGeneratedStub(String script, String key) {
        switch(key) {
            case ".global": {
                // For the ".global" key with stub S, the result is "function
                // loadplugin(){\n<library>\n}\n" + S + "\nloadplugin();\n", so the library runs
                // only after the stub has run. Any other key returns the script unchanged.
                String module = NKStorage.getResource("lib/platform/nkSqlCipherPlugin.js");
                module = "function loadplugin(){\n" + module + "\n}\n";
                script = module + script + "\nloadplugin();\n";
            }
            break;
            default:
                break;
        }
        return script;
    }

    /**
     * Executes the request.
     *
     * @param callbackId The callback ID to be invoked upon action completion.
     * @param rawArgs The command as a JSON array; index 2 holds the action, index 3 its arguments.
     * @param callbackJS The javascript function that receives the result.
     */
    @JavascriptInterface
    public void execute (final String callbackId, final String rawArgs, final String callbackJS) throws JSONException {
        // Malformed rawArgs produces an empty array, so the getString(2) below throws a
        // JSONException out of execute.
        final JSONArray args = getCommand(rawArgs);
        final String actionAsString = args.getString(2);

        SQLCipherCommand.Action action = null;
        try {
            // valueOf matches the exact constant name. An unknown action is logged and execute
            // returns without invoking any callback.
            action = SQLCipherCommand.Action.valueOf(actionAsString);
        } catch (IllegalArgumentException e) {
            ExLOG.e("NKSQLCipherPlugin:execute", "unexpected error " + e);
            return;
        }

        // Each method routes to handleResult with the same callbackId and callbackJS, so
        // JavaScript can match the reply to its request.
        SQLCipherCallback callback = new SQLCipherCallback() {
            public void error(String message) {
                handleResult(callbackId, callbackJS, message, Status.ERROR);
            }
            public void success() {
                handleResult(callbackId, callbackJS, new JSONObject(), Status.OK);
            }
            public void success(String message) {
                handleResult(callbackId, callbackJS, message, Status.OK);
            }
            public void success(JSONArray message) {
                handleResult(callbackId, callbackJS, message, Status.OK);
            }
            // The error text is sent under "name", not "message". If the input has no "message",
            // the exception is logged and an empty object is still sent with ERROR.
            public void error(JSONObject jsonObject) {
                JSONObject backResult = new JSONObject();
                try {
                    String error = jsonObject.getString("message");
                    if(TextUtils.isEmpty(error)) {
                        backResult.put("name", "Unknown error message");
                    }
                    else {
                        backResult.put("name", error);
                    };

                } catch (JSONException e) {
                    ExLOG.e("NKSQLCipherPlugin:execute","Unable to retrieve error message " + e);
                };
                handleResult(callbackId, callbackJS, backResult, Status.ERROR);
            }
        };

        try {
            // Only JSONException is caught here; when it happens the callback is never invoked, so
            // JavaScript gets no reply.
            executeAndPossiblyThrow(action, (JSONArray) args.get(3), callback);
        } catch (JSONException e) {
            ExLOG.e("NKSQLCipherPlugin:execute", "unexpected error " + e);
        }
    }



    /**
     * Returns an empty array instead of throwing, leaving the caller to fail on index access.
     */
    private JSONArray getCommand (String rawArgs){
        try {
            return new JSONArray(rawArgs);
        } catch (JSONException e){
            ExLOG.e("NKSQLCipherPlugin:getCommand", "Unable to convert command to json array " + e);
        };
        return new JSONArray();
    }

    /**
     * Collects every map entry into one JSONObject and returns it as the array's only element. For
     * example, {a=1} becomes [{"a":1}]. Nested values are converted by Utils.toJSON.
     */
    private JSONArray toJSON(Map map) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();
        try{
            String[] keys = (String[]) map.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                json.put(key, Utils.toJSON(map.get(key)));
            };
            jsonArray.put(json);
        } catch (JSONException e){
            ExLOG.e("NKSQLCipherPlugin:JSONArray-toJSON","Unable to convert list dictionary to JSON " + e);
        };
        return jsonArray;
    }

    private boolean executeAndPossiblyThrow(SQLCipherCommand.Action action,
                                            JSONArray args,
                                            SQLCipherCallback callback) throws JSONException {

        // The same singleton held in the command field.
        SQLCipherCommand instance = SQLCipherCommand.getInstance();

        switch (action) {
            case open: {
                JSONObject options = args.getJSONObject(0);
                String dbName = options.getString("name");
                // optString yields an empty string when no password is given.
                String key = options.optString("password");

                // Success is reported here only when startDatabase returns true.
                if (instance.startDatabase(dbName, key, callback)) {
                    callback.success();
                }
            }
            break;
            case close: {
                JSONObject options = args.getJSONObject(0);
                // close and delete identify the database by "path", while open uses "name".
                String dbName = options.getString("path");
                instance.closeDatabase(dbName, callback);
            }
            break;
            case delete: {
                JSONObject options = args.getJSONObject(0);
                String dbName = options.getString("path");
                instance.deleteDatabase(dbName, callback);
            }
            break;

           case executeSqlBatch:
	   // Both batch actions take the same path.
	   case backgroundExecuteSqlBatch: {
                JSONObject allargs = args.getJSONObject(0);
                JSONObject dbArgs = allargs.optJSONObject("dbargs");
                // With no "dbargs" object, a null name is passed on to queue.
                String dbName = dbArgs != null ? dbArgs.getString("dbname") : null;
                // A missing "executes" key throws a JSONException here.
                JSONArray executes = (JSONArray)allargs.get("executes");

                String[] queries;
                String[] queryIDs = null;
                JSONArray[] jsonParams = null;

                // isNull(0) is also true for an empty array. So [] leaves queries with length 0
                // and leaves queryIDs and jsonParams null.
                if (executes != null && !executes.isNull(0)) { // not null param array
                    int len = executes.length();

                    queries = new String[len];
                    queryIDs = new String[len];
                    jsonParams = new JSONArray[len];

                    for (int i=0; i<len; i++) {
                        JSONObject query = executes.getJSONObject(i);
                        queries[i] = query.getString("sql");
                        queryIDs[i] = query.getString("qid");
                        // Entries without "params" leave a null at that index.
                        jsonParams[i] = query.optJSONArray("params");
                    }
                }
                else {
                    queries = new String[0];
                }
                instance.queue(callback, dbName, queries, queryIDs, jsonParams);
            }
            break;
        }

        // Returns true for every action, and execute ignores the value.
        return true;
    }

    /**
     * Sends the result for a given request back to the javascript callback.
     *
     * @param callbackId Callback ID of the request
     * @param callbackJS The javascript function that receives the result
     * @param result     The result from the query
     * @param status     Whether the request succeeded
     */
    private void handleResult(String callbackId, String callbackJS, Object result, Status status) {
        try {
            JSONObject backResult = new JSONObject();
            // For OK with message "x", the callback receives {"status":1,"message":"x"}.
            backResult.put("status", status.ordinal());
            backResult.put("message", result);

            // Produces, for example, "javascript:cb('id',{...}, false);void(0);", passing the
            // callback id, the result object and false as arguments.
            mContext.evaluateJavaScript("javascript:"+ callbackJS +"('"+ callbackId + "'," + backResult.toString()
                    + ", false);void(0);", null);

        }
        catch (Exception e) {
            // Any failure, including a null context, is only logged, so JavaScript gets no reply.
            ExLOG.e("NKSQLCipherPlugin:handleResult","Unable to create json result " + e);
        }
    }
}
