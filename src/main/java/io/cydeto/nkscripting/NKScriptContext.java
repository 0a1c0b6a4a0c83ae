package io.cydeto.nkscripting;

import android.webkit.ValueCallback;

import java.util.Map;

/**
 * A script context: the exports loaded into it, the sources it runs on load() and the script it
 * evaluates afterwards.
 */
public interface NKScriptContext {

    interface NKScriptContextDelegate {
        void NKScriptEngineDidLoad(NKScriptContext context);

        void NKScriptEngineReady(NKScriptContext context);
    }

    /**
     * Exports a plugin instance or class under the namespace; options may hold "bridge" and "js".
     */
    NKScriptValue loadPlugin(Object plugin, String namespace, Map<String, Object> options) throws Exception;

    void injectJavaScript(NKScriptSource source);

    void load();

    void evaluateJavaScript(String javaScript, ValueCallback<String> callback);

    void tearDown();
}
