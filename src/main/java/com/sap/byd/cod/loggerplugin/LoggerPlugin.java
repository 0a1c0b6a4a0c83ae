/*
 * Receives logging calls from JavaScript through Cordova. One action sets a level that also drives
 * ExLOG and the "loglevel" preference, two actions fetch or clear the logger adapter's files, and
 * every other action is treated as a message with a numeric level and text. Messages that pass the
 * level check go to Android logcat and to appendLogs, which writes under external storage only
 * when a marker file is present. The level lives in a static field, so every instance shares it
 * and it keeps its value between calls.
 */
package com.sap.byd.cod.loggerplugin;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.sap.cloud4custex.logger.C4CExtAppLog;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LoggerPlugin extends CordovaPlugin {

    /**
     * Never initialised here, so until setdebuglevel runs it is 0, which is WARN; its severity of
     * 1 lets ERROR and WARN messages through.
     */
    private static int LOGLEVEL;

    /**
     * The numbers do not follow severity (WARN is 0, ERROR is 1), so levels are compared through
     * severity().
     */
    public static final int ERROR = 1;
    public static final int WARN = 0;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    /** ERROR 0, WARN 1, INFO 2, DEBUG 3: the order in which levels let messages through. */
    private static int severity(int level) {
        return level == ERROR ? 0 : level == WARN ? 1 : level;
    }

    private CallbackContext callbackContext;
    private CordovaArgs args;
    private String action;


    protected Context getContext() {
        return cordova.getActivity();
    }

    @Override
    public void pluginInitialize() {
    }

    /**
     * Uses the c4cex folder under the public Documents directory on API 30 (R) and above, or under
     * the external storage root below that. If the log file exists, one line with the date, level,
     * tag and message is appended. Otherwise the logs directory and an empty file are created and
     * a logcat process is started that writes to that file with -r 2048 and -n 4 rotation, and the
     * current message is not written. Failures are reported through ExLOG and not rethrown.
     */
    public void appendLogs(String TAG, String Message, String level)
    {
        File logFile;
        String currentDateandTime=null;

        File logsDirPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logsDirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/c4cex");
        } else {
            logsDirPath = new File(Environment.getExternalStorageDirectory() + "/c4cex");
        }

        // Logging to file only happens when the "debug" marker exists
        File logValidator = new File(logsDirPath +"/debug");
        File fileCheck = new File(logsDirPath +"/logs/debugLogs.txt");

        if (logValidator.exists()){
            if (fileCheck.exists()) {
                try {
                    String timeStamp = (new Date()).toString();;

                    // FileWriter opened with true appends, so earlier lines in the file are kept.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(fileCheck, true));
                    buf.append("C4C_TRACER: "+timeStamp+" Log-"+level+" TAG-"+TAG+" MESSAGE="+Message);
                    buf.newLine();
                    buf.close();
                }catch (IOException e) {
                    System.out.println(e.getMessage());
                    ExLOG.e("LoggerPlugin","Error while writting into debugLogs = "+e.getMessage());
                }
            } else {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
                    Date date = new Date();
                    currentDateandTime = dateFormat.format(date);
                    logFile = new File(logsDirPath+"/logs", "debugLogs" +".txt");
                    logFile.getParentFile().mkdirs();
                    logFile.createNewFile();
                    Runtime.getRuntime().exec("logcat -f "+logFile + " -r 2048 -n 4");
                } catch (IOException e) {
                    ExLOG.e("LoggerPlugin","Error while creating debugLogs file = "+e.getMessage());
                }
            }            
       }

    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
            throws JSONException {
        this.callbackContext=callbackContext;
        this.action=action;
        this.args = args;


        // Only this action name is compared ignoring case; the others must match exactly. The
        // first argument is a decimal string, and Integer.parseInt throws NumberFormatException on
        // anything else.
        if(action.equalsIgnoreCase("setdebuglevel")){
            String logLevel=args.getString(0);
            LOGLEVEL=Integer.parseInt(logLevel);
            // A value other than 3, 2 or 0, such as 1 or 7, takes the ERROR branch for ExLOG and
            // the preference, while LOGLEVEL keeps the raw number; a stored 7 has severity 7 and
            // so lets every message through.
            if(LOGLEVEL == DEBUG){
                ExLOG.setLogLevel(android.util.Log.DEBUG);
                preferences.set("loglevel","DEBUG");
            }else if(LOGLEVEL == INFO){
                ExLOG.setLogLevel(android.util.Log.INFO);
                preferences.set("loglevel","INFO");
            }else if(LOGLEVEL == WARN){
                ExLOG.setLogLevel(android.util.Log.WARN);
                preferences.set("loglevel","WARN");
            }else{
                ExLOG.setLogLevel(android.util.Log.ERROR);
                preferences.set("loglevel","ERROR");
            }
        }else if(action.equals("logFilePaths")){
            // Sends the adapter's paths to JavaScript as a JSON array of strings and returns
            // early, before the generic success at the end.
            String[] logFilePaths = C4CExtAppLog.getLoggerAdapterObject(getContext()).logFilePaths();
            callbackContext.success(new JSONArray(logFilePaths));
            return true;
        }else if(action.equals("cleanupLogFiles")){
            C4CExtAppLog.getLoggerAdapterObject(getContext()).cleanupLogFiles();
            callbackContext.success();
            return true;
        }
        else{
            // Any action not matched above is a log call: args[0] is the numeric level and args[1]
            // the text.
            int level=args.getInt(0);
            String msg=args.getString(1);
            // A message passes when the stored level is at least as verbose as its own, so with
            // LOGLEVEL 2 (INFO) ERROR, WARN and INFO pass and DEBUG is dropped, and with WARN (0)
            // ERROR still passes.
            if(severity(LOGLEVEL) >= severity(level)){
                // Levels without a case, WARN (0) among them, reach the default branch, which
                // files the message under the label WARN.
                switch(level){
                    case ERROR:
                        appendLogs("C4C", msg, "ERROR");
                        android.util.Log.d("C4C",msg);
                        break;
                    case INFO:
                        appendLogs("C4C", msg, "INFO");
                        android.util.Log.d("C4C",msg);
                        break;
                    case DEBUG:
                        appendLogs("C4C", msg, "DEBUG");
                        android.util.Log.d("C4C",msg);
                        break;
                    default:
                        appendLogs("C4C", msg, "WARN");
                        android.util.Log.e("C4C", "Unknown log level");
                        break;
                }
            }
        }
        // Set-level and log calls both end here with an empty success, whether or not the message
        // passed the filter.
        callbackContext.success();
        return true;
    }
}
