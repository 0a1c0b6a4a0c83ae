package io.cydeto.nkscripting;

import android.content.Context;
import android.webkit.WebView;

public class NKApplication {
    /** Set when the runtime is started again in the same process. */
    public static boolean reinitialize;

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The engine's WebView: never shown, it only runs the scripts. */
    public static WebView createInvisibleWebViewInWindow() {
        return new WebView(appContext);
    }
}
