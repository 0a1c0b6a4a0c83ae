package com.sap.cloud4custex;

import android.app.Activity;

import com.sap.cloud4custex.logger.C4CExtAppLog;

/**
 * The app's Application class (named in the manifest).
 */
public class Application extends android.app.Application {

    /**
     * Starts the app's logger for the activity, which asks for the permissions it needs.
     */
    public static void initC4CExtAppLogger(Activity activity) {
        new C4CExtAppLog(activity);
    }
}
