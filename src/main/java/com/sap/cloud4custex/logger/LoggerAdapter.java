/*
 * Captures the device log into rotating files under a "c4cex/logs" folder on external storage by
 * starting a "logcat -f" process, and lists or deletes those files. The folder is the public
 * Documents directory from API 30 (R) and the storage root before that. Per-message logging also
 * appends to "logs/debugLogs.txt", but only while a "c4cex/debug" folder exists. Each running
 * logcat process is held in a field so that starting a new one first destroys the old one. The
 * debug method also echoes through ExLOG.d, while info, warn and error echo through
 * android.util.Log.
 */
package com.sap.cloud4custex.logger;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggerAdapter {
    /**
     * Always built from the storage root, whereas getLogFolderPath uses the Documents folder from
     * API 30.
     */
    public static final String LOG_FOLDER_PATH = Environment.getExternalStorageDirectory()
            + File.separator + "c4cex" + File.separator + "logs";
    // The continuous logcat processes writing the log files: each new one replaces the last.
    private Process logcat, debugLogcat;

    /**
     * Starts a new capture first, then lists the folder. Returns null when listFiles does, for
     * example if the folder does not exist.
     */
    public String[] logFilePaths() {
        createLogs();
        File[] logFiles = getLogFiles();

        String[] logFilePaths;

        if (logFiles != null) {
            logFilePaths = new String[logFiles.length];

            for (int j = 0; j < logFiles.length; j++) {
                logFilePaths[j] = logFiles[j].getAbsolutePath();
            }
        } else {
            logFilePaths = null;
        }

        return logFilePaths;
    }

    public void createLogs() {

        if(isExternalStorageWritable()) {
            File folder,dir,logFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                folder = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/c4cex");
            } else {
                folder = new File(Environment.getExternalStorageDirectory() + "/c4cex");
            }
            dir = new File(folder+"/logs");
            // The "hh" field is a 12-hour clock with no AM/PM marker, so runs at 9:15:30 in the
            // morning and evening of one day get the same file name.
            String currentTimeStamp = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss").format(new Date());
            logFile = new File(dir,"c4cex"+currentTimeStamp+".txt");

            if(folder.exists()){
                //File Already exist no need to create
            }
            else {
                // mkdir creates one level only, so the parent folder must be made before "logs".
                // Failures are not checked.
                folder.mkdir();
            }
            if(dir.exists()){
                // Logs Directory already exist no need to create
            }
            else {
                dir.mkdir();
            }

            try {
                // Kills the previous capture so that only one process from this adapter writes to
                // the logs folder.
                if (logcat != null) {
                    logcat.destroy();
                }
                // The logcat options rotate the file at 2048 KB and keep 4 rotated copies beside
                // it.
                logcat = Runtime.getRuntime().exec("logcat -f "+logFile+" -r 2048 -n 4");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void cleanupLogFiles() {
        try {
            // "logcat -c" clears the device log buffer. The process is not waited on, so it can
            // still be running while the files below are deleted.
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
        File[] logFiles = getLogFiles();

        if (logFiles != null) {
            for (File logFile : logFiles) {
                logFile.delete();
            }
        }
    }

    public String getLogFolderPath() {
        String logFolderPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logFolderPath = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    + File.separator + "c4cex" + File.separator + "logs";
        } else {
            logFolderPath = Environment.getExternalStorageDirectory() + File.separator + "c4cex" + File.separator + "logs";
        }
        return logFolderPath;
    }

    public File[] getLogFiles() {
        String logFolderPath = getLogFolderPath();
        File logFolder = new File(logFolderPath);

        return logFolder.listFiles();
    }

    /**
     * Each call rebuilds the paths and checks the debug folder, so creating or deleting
     * "c4cex/debug" switches this logging on or off at runtime.
     */
    public void appendLogs(String tag,String log,String level) {
        File c4cDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            c4cDir = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/c4cex");
        } else {
            c4cDir = new File(Environment.getExternalStorageDirectory() + "/c4cex");
        }
        File debugDir  = new File(c4cDir+"/debug");
        File debugLogFile = new File(c4cDir+"/logs/debugLogs.txt");
        if(debugDir.exists()) {
            // Once the file exists, each message becomes one line such as "C4C_TRACER:
            // <Date.toString()> Log-INFO TAG-Main MESSAGE=started".
            if(debugLogFile.exists()) {
                try {
                    String currentDateTime = new Date().toString();
                    String logInfo = "C4C_TRACER: " + currentDateTime + " Log-"+level+" TAG-"+tag+" MESSAGE=" +log;
                    // FileWriter opened with append=true keeps earlier lines; the file is reopened
                    // and closed for every message.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(debugLogFile, true));
                    writer.append(logInfo);
                    writer.newLine();
                    writer.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    ExLOG.e("LoggerAdapter","Error while writting into debugLogs = "+e.getMessage());
                }
            }
            else {
                // The first call after the debug folder appears only creates the file and starts a
                // second logcat into it; its own message is not appended.
                try {
                    File debugLogs = new File(c4cDir+"/logs","debugLogs.txt");
                    debugLogs.createNewFile();
                    if (debugLogcat != null) {
                        debugLogcat.destroy();
                    }
                    debugLogcat = Runtime.getRuntime().exec("logcat -f "+debugLogs+" -r 2048 -n 4");
                } catch (IOException e) {
                    ExLOG.e("LoggerAdapter","Error while creating debugLogs file = "+e.getMessage());
                }
            }
        }
    }

    /**
     * Always returns false; no setup happens.
     */
    public boolean initLog4j() {
        return false;
    }

    public void debug(String tag, String log) {
        appendLogs(tag,log,"DEBUG");
        ExLOG.d(tag,log);

    }
    public void info(String tag, String log) {
        appendLogs(tag,log,"INFO");
        Log.i(tag,log);
    }
    public void warn(String tag, String log) {
        appendLogs(tag,log,"WARN");
        Log.w(tag,log);
    }
    public void error(String tag, String log) {
        appendLogs(tag,log,"ERROR");
        Log.e(tag,log);
    }
    private static String getFileSizeMegaBytes(File file) {
        // 1024 * 1024 fits easily in an int. For example, 1,572,864 bytes gives "1.5 mb", and the
        // kilobyte helper gives "1536.0  kb", with two spaces.
        return (double) file.length() /(1024 * 1024) + " mb";
    }
    private static String getFileSizeKiloBytes(File file) {
        return (double) file.length() / 1024 + "  kb";
    }
    private static String getFileSizeBytes(File file) {
        return file.length() + " bytes";
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount returns false here, so createLogs does nothing in that state.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
