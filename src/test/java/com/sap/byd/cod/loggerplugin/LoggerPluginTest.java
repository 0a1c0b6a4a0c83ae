/*
 * One Robolectric test follows LoggerPlugin through a whole log cycle. A debug marker folder
 * present at launch raises the app's log level, and setdebuglevel then changes the level. Log
 * calls are written to logs/debugLogs.txt only when they pass the level, logFilePaths reports that
 * file, and cleanupLogFiles empties its folder. The cleanup step puts the level back to INFO so
 * later tests start from the default.
 */
package com.sap.byd.cod.loggerplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerPluginTest {

    @After
    public void closeApp() {
        AppRun.close();
        ExLOG.setLogLevel(Log.INFO); // the app's default, for the tests that follow
    }

    @Test
    public void debugLevelLogFileAndCleanup() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "c4cex");
        // Creates Documents/c4cex/debug, the marker; the logs folder beside it does not exist yet.
        assertTrue(new File(dir, "debug").mkdirs()); // the logs folder is made by the first log
        // the debug marker present at start raises the app's log to DEBUG
        ExLOG.setLogLevel(Log.INFO);
        CordovaActivity activity = AppRun.launch();
        ExLOG.d("marker", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("marker").size());

        assertTrue(AppRun.exec(activity, "LoggerPlugin", "setdebuglevel", "[\"3\"]").contains("',true,1,"));
        // Level "3" is stored as DEBUG under "loglevel" in the web view's preferences.
        assertEquals("DEBUG", AppRun.webView(activity).getPreferences().getString("loglevel", null));
        AppRun.exec(activity, "LoggerPlugin", "log", "[3,\"first creates the file\"]");
        AppRun.exec(activity, "LoggerPlugin", "setdebuglevel", "[\"0\"]"); // WARN: errors pass, debug doesn't
        AppRun.exec(activity, "LoggerPlugin", "log", "[3,\"dropped\"]");
        assertTrue(AppRun.exec(activity, "LoggerPlugin", "log", "[1,\"written\"]").contains("',true,1,"));
        File debugLogs = new File(dir, "logs/debugLogs.txt");
        String written = new String(Files.readAllBytes(debugLogs.toPath()));
        // The whole file matches a single error line, so "written" is the only entry left in it.
        assertTrue(written.matches("C4C_TRACER: .* Log-ERROR TAG-C4C MESSAGE=written\\s*"));

        String paths = AppRun.exec(activity, "LoggerPlugin", "logFilePaths", "[]");
        // The JSON answer escapes each slash as "\/", so the expected path is escaped the same
        // way.
        assertTrue(paths, paths.contains("',true,1,[[\"" + debugLogs.getAbsolutePath().replace("/", "\\/") + "\"]]"));
        assertTrue(AppRun.exec(activity, "LoggerPlugin", "cleanupLogFiles", "[]").contains("',true,1,"));
        // Cleanup empties the logs folder but keeps the folder itself.
        assertArrayEquals(new String[0], new File(dir, "logs").list());
    }
}
