/*
 * Forwards messages to the app logger at info level, and throwables at error level with their
 * stack trace.
 */
package io.cydeto.nkscripting.util;

import com.sap.cloud4custex.logger.ExLOG;

public class NKLogging {
    private static final String TAG = "NKLogging";

    public static void log(String message) {
        ExLOG.i(TAG, message);
    }

    public static void log(Throwable error) {
        ExLOG.e(TAG, error.toString(), error);
    }
}
