package io.cydeto.nkcore;

import io.cydeto.nkscripting.NKApplication;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.engines.androidwebview.NKEngineAndroidWebView;
import io.cydeto.nkscripting.util.NKEventEmitter;

import java.util.HashMap;

/**
 * Starts the CydeTo runtime: a script context over a new invisible WebView with the core platform
 * attached, handed to the delegate.
 */
public class NKCydeto {

    private static int contextId;

    public static void start(HashMap<String, Object> options, NKScriptContext.NKScriptContextDelegate delegate)
            throws Exception {
        if (NKApplication.reinitialize) {
            // handlers of the previous runtime must not answer the new one's events
            NKEventEmitter.global.removeAllListeners(null);
            NKApplication.reinitialize = false;
        }
        NKEngineAndroidWebView.addJSContextWebView(++contextId, NKApplication.createInvisibleWebViewInWindow(),
                options, delegate);
    }
}
