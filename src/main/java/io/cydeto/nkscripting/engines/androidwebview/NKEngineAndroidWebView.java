/*
 * Builds the script page in two phases. loadPlugin and injectJavaScript only collect sources, in
 * order, and load() writes them all into one HTML page that the WebView runs. Every WebView call
 * is posted to one main-looper Handler, so setup, interfaces, page load and evaluations run on the
 * UI thread in posting order. Script reaches Java through invoke(), which looks up targets; Java
 * reaches script through toScript and NKScriptValue expressions. Only the latest context is kept
 * in current, for destoryWebview.
 */
package io.cydeto.nkscripting.engines.androidwebview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.cydeto.nkcore.NKBootCore;
import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptSource;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.util.NKLogging;
import io.cydeto.nkscripting.util.NKStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The script context over an invisible WebView. Exports are reached through this object, added
 * to the WebView as NKScriptingBridge: invoke() calls an export's @JavascriptInterface method by
 * name with JSON arguments (script functions become NKScriptValues) and answers its result as
 * JSON, [result] or {"error": ...}. Exports loaded with bridge = JavascriptInterface are added to
 * the WebView as they are, under their namespace. lib-scripting/nkscripting.js is the script side.
 */
public class NKEngineAndroidWebView implements NKScriptContext {

    public static final String BRIDGE = "NKScriptingBridge";

    public static int storedId;
    public static Map<String, Object> storedOptions;
    public static NKScriptContextDelegate storedCallback;

    private static NKEngineAndroidWebView current;

    private final WebView webView;
    private final NKScriptContextDelegate delegate;
    /**
     * WebView methods must be called on the UI thread, and one Handler keeps the posted calls in
     * order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept in injection order, with nkscripting.js first because the constructor adds it before
     * any export.
     */
    private final List<NKScriptSource> sources = new ArrayList<>();
    /** Exports by namespace, and Java objects handed to script by "#" + number. */
    private final Map<String, Object> targets = new ConcurrentHashMap<>();
    /**
     * Exported classes by namespace; toScript uses it to tell script which class an instance
     * belongs to.
     */
    private final Map<Class<?>, String> classes = new ConcurrentHashMap<>();
    private final AtomicInteger instances = new AtomicInteger();

    /**
     * Builds the context over the WebView, attaches the core platform and hands the context to
     * the delegate, which loads it once it has added its exports.
     */
    public static void addJSContextWebView(int id, WebView webView, Map<String, Object> options,
                                           NKScriptContextDelegate callback) throws Exception {
        storedId = id;
        storedOptions = options;
        storedCallback = callback;
        current = new NKEngineAndroidWebView(webView, callback);
        // The core platform gets a copy of the options and is attached before the delegate sees
        // the context, so its sources come before the delegate's.
        NKBootCore.addCorePlatform(current, new HashMap<>(options));
        callback.NKScriptEngineDidLoad(current);
    }

    public static void destoryWebview() {
        if (current != null) {
            current.tearDown();
            current = null;
        }
    }

    private NKEngineAndroidWebView(final WebView webView, NKScriptContextDelegate delegate) {
        this.webView = webView;
        this.delegate = delegate;
        // Posted because the constructor may run off the UI thread. The bridge is added before
        // load() posts the page, as posts run in order and an added interface appears only after
        // the next page load.
        main.post(() -> {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new NKEngineAndroidWebViewClient());
            webView.addJavascriptInterface(this, BRIDGE);
        });
        String scripting = "lib-scripting/nkscripting.js";
        injectJavaScript(new NKScriptSource(NKStorage.getResource(scripting), scripting, "io.cydeto.scripting"));
    }

    @Override
    public NKScriptValue loadPlugin(final Object plugin, final String namespace, Map<String, Object> options) throws Exception {
        String stub;
        // Compared by identity against the enum constant. The object itself becomes a script
        // global under the namespace, so script calls its annotated methods directly rather than
        // through invoke.
        if (options.get("bridge") == NKScriptExport.NKScriptExportType.JavascriptInterface) {
            main.post(() -> webView.addJavascriptInterface(plugin, namespace));
            stub = "NKScripting.exportInterface('" + namespace + "');";
        } else if (plugin instanceof Class) {
            classes.put((Class<?>) plugin, namespace);
            stub = "NKScripting.exportClass('" + namespace + "', " + methods((Class<?>) plugin) + ");";
        } else {
            // Stored so invoke(namespace, ...) finds this instance; a later plugin with the same
            // namespace replaces it.
            targets.put(namespace, plugin);
            stub = "NKScripting.exportPlugin('" + namespace + "', " + methods(plugin.getClass()) + ");";
        }
        NKScriptValue value = new NKScriptValue(this, namespace);
        if (plugin instanceof NKPlugin) {
            ((NKPlugin) plugin).setScriptValue(value);
        }
        Object js = options.get("js");
        // The stub passes through NKScriptExport.Proxy with ".global"; NKCTimer, for one, answers
        // that name with its timer.js-based stub. Without a "js" option the filename is the
        // namespace plus ".js", e.g. "io.cydeto.platform.timer.js". Nothing runs until load().
        injectJavaScript(new NKScriptSource(new NKScriptExport.Proxy<>(plugin).rewriteGeneratedStub(stub, ".global"),
                js != null ? js.toString() : namespace + ".js", namespace));
        return value;
    }

    private static String methods(Class<?> type) {
        // getMethods includes inherited public methods, and the set keeps each name once, so
        // overloads appear once. NKCTimer yields setTimeout, setInterval and clearTimeout.
        Set<String> names = new LinkedHashSet<>();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                names.add(method.getName());
            }
        }
        return new JSONArray(names).toString();
    }

    @Override
    public void injectJavaScript(NKScriptSource source) {
        sources.add(source);
    }

    /** Loads a page that runs the injected sources in order, then tells the delegate. */
    @Override
    public void load() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body>\n");
        for (NKScriptSource source : sources) {
            // Escaping "</script" keeps a source from closing its own tag early. The sourceURL
            // comment names the file in script stack traces.
            html.append("<script>\n").append(source.source.replace("</script", "<\\/script"))
                    .append("\n//# sourceURL=").append(source.filename).append("\n</script>\n");
        }
        html.append("</body></html>\n");
        final String page = html.toString();
        // The base URL makes the page's origin the embedded server host, so relative requests from
        // the scripts go there.
        main.post(() -> webView.loadDataWithBaseURL(NKEngineAndroidWebViewClient.EMBEDDED_SERVER_HOST + "/",
                page, "text/html", "utf-8", null));
        // Called right after the load is posted, before the page has loaded or any injected script
        // has run.
        delegate.NKScriptEngineReady(this);
    }

    @Override
    public void evaluateJavaScript(final String javaScript, final ValueCallback<String> callback) {
        // When given, the callback receives the result as JSON text on the main thread; a null
        // callback discards it.
        main.post(() -> webView.evaluateJavascript(javaScript, callback));
    }

    @Override
    public void tearDown() {
        // Only NKPlugin targets are shut down, including instances added by toScript. Sources and
        // classes stay, and the WebView is destroyed after the earlier posts.
        for (Object plugin : targets.values()) {
            if (plugin instanceof NKPlugin) {
                ((NKPlugin) plugin).shutdown();
            }
        }
        targets.clear();
        main.post(webView::destroy);
    }

    /** Script arguments: JSON values, NKScriptValues as their expression, other objects wrapped for script. */
    public String toScript(Object[] args) {
        // E.g. {5, "a", an NKScriptValue, a plain object} gives 5,"a",<its
        // namespace>,NKScripting.instance('#1', "<class namespace>"). A null argument wraps to
        // JSONObject.NULL and prints as null.
        StringBuilder script = new StringBuilder();
        for (Object arg : args) {
            if (script.length() > 0) {
                script.append(',');
            }
            // JSONObject.wrap gives null for objects it cannot turn into JSON, which selects the
            // last branch.
            Object json = JSONObject.wrap(arg);
            if (arg instanceof NKScriptValue) {
                script.append(((NKScriptValue) arg).namespace);
            } else if (json instanceof String) {
                script.append(JSONObject.quote((String) json));
            } else if (json != null) {
                script.append(json);
            } else {
                String id = "#" + instances.incrementAndGet();
                // The object stays reachable by invoke('#n', ...) until tearDown clears targets.
                targets.put(id, arg);
                if (arg instanceof NKPlugin) {
                    ((NKPlugin) arg).setScriptValue(new NKScriptValue(this, "NKScripting.instances['" + id + "']"));
                }
                script.append("NKScripting.instance('").append(id).append("', ")
                        .append(JSONObject.quote(classes.get(arg.getClass()))).append(')');
            }
        }
        return script.toString();
    }

    @JavascriptInterface
    public String invoke(String target, String method, String args) {
        try {
            Object plugin = targets.get(target);
            // args must be JSON array text; anything else throws JSONException and is answered as
            // an error.
            JSONArray values = new JSONArray(args);
            if (plugin != null) {
                for (Method m : plugin.getClass().getMethods()) {
                    // The first public annotated method with this name and argument count wins.
                    // Between overloads of equal count, the order of getMethods decides.
                    if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
                            && m.getParameterCount() == values.length()) {
                        Object[] params = new Object[values.length()];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = toJava(values.get(i), m.getParameterTypes()[i]);
                        }
                        // The result is wrapped in a one-element array, so 7 gives "[7]" and a
                        // void method gives "[null]".
                        return new JSONArray().put(JSONObject.wrap(m.invoke(plugin, params))).toString();
                    }
                }
            }
            throw new NoSuchMethodException(target + "." + method);
        } catch (Exception e) {
            // Unwrapping hands script the method's own exception, e.g.
            // {"error":"java.lang.IllegalStateException: ..."}. An unknown target or method gives
            // the NoSuchMethodException text.
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            NKLogging.log(error);
            return "{\"error\":" + JSONObject.quote(error.toString()) + "}";
        }
    }

    private Object toJava(Object value, Class<?> type) throws JSONException {
        // A top-level {"$nkcb": 3} becomes a callable NKScriptValue for
        // "NKScripting.callbacks[3]"; this is how NKCTimer receives its callbacks.
        if (value instanceof JSONObject && ((JSONObject) value).has("$nkcb")) {
            return new NKScriptValue(this, "NKScripting.callbacks[" + ((JSONObject) value).getInt("$nkcb") + "]");
        }
        Object java = toJava(value);
        if (java instanceof Number) {
            Number number = (Number) java;
            // Numbers are narrowed to the parameter type by truncation, so 1.5 for an int gives 1.
            // Other numeric types get the parsed Number unchanged.
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        // A String parameter receives any non-null value as text, e.g. 42 as "42"; null stays
        // null.
        return type == String.class && java != null ? java.toString() : java;
    }

    /**
     * Nested objects and arrays become HashMap and ArrayList recursively, and JSON null becomes
     * null. "$nkcb" markers inside them are not turned into callbacks.
     */
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
