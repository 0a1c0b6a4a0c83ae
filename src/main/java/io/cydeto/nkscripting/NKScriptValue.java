/*
 * Calls into script by evaluating text built from the namespace expression, which runs on the
 * context's main thread.
 */
package io.cydeto.nkscripting;

import android.webkit.ValueCallback;

import io.cydeto.nkscripting.engines.androidwebview.NKEngineAndroidWebView;

/**
 * A script object seen from Java: its namespace is the script expression that reaches it.
 */
public class NKScriptValue {
    public final String namespace;
    private final NKEngineAndroidWebView context;

    public NKScriptValue(NKEngineAndroidWebView context, String namespace) {
        this.context = context;
        this.namespace = namespace;
    }

    public void invokeMethod(String method, Object[] args) {
        // E.g. namespace "NKScripting.callbacks[3]" with args {1, "a"} evaluates
        // NKScripting.callbacks[3](1,"a"). invokeMethod appends ".method" first and discards the
        // result.
        context.evaluateJavaScript(namespace + "." + method + "(" + context.toScript(args) + ")", null);
    }

    public void callWithArguments(Object[] args, ValueCallback<String> callback) {
        context.evaluateJavaScript(namespace + "(" + context.toScript(args) + ")", callback);
    }
}
