/*
 * Starts the NKCydeto script runtime with a delegate that boots the core when the engine loads and
 * records when it is ready. It then idles the main looper and takes the WebView and its
 * NKScriptingBridge interface. Tests call platform plugins through bridge.invoke with JSON-array
 * argument strings. Synchronous calls return a JSON array. Calls given {"$nkcb":n} answer later by
 * evaluating NKScripting.callbacks[n](...) in the WebView, which evaluated reads after idling the
 * main looper. Other tests cover the page the runtime loads, rebuilding after a renderer crash,
 * file system, process, crypto, console and timer calls, and how Java objects are exported to
 * script.
 */
package io.cydeto.nkcore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import io.cydeto.nkscripting.NKApplication;
import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.engines.androidwebview.NKEngineAndroidWebView;
import io.cydeto.nkscripting.util.NKEventEmitter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Script reaches the exports through the bridge object the engine added to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class NKCydetoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private NKScriptContext context;
    private NKScriptContext ready;
    private WebView webView;
    private NKEngineAndroidWebView bridge;

    @Before
    public void start() throws Exception {
        NKApplication.setAppContext(app);
        NKCydeto.start(new HashMap<>(), new NKScriptContext.NKScriptContextDelegate() {
            @Override
            public void NKScriptEngineDidLoad(NKScriptContext loaded) {
                context = loaded;
                try {
                    // A boot failure is turned into an AssertionError, so the test fails instead
                    // of the error being lost in the callback.
                    NKBootCore.bootCore(loaded, new HashMap<>());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void NKScriptEngineReady(NKScriptContext loaded) {
                ready = loaded;
            }
        });
        // Both delegate callbacks are posted to the main looper, so context and ready are set only
        // after this idle.
        shadowOf(getMainLooper()).idle();
        webView = ReflectionHelpers.getField(context, "webView");
        bridge = (NKEngineAndroidWebView) shadowOf(webView).getJavascriptInterface("NKScriptingBridge");
    }

    private String call(String namespace, String method, String args) {
        return bridge.invoke("io.cydeto.platform." + namespace, method, args);
    }

    /**
     * Async results are posted to the main looper, so they are idled first; only the latest script
     * is returned, so each result must be read right after its call.
     */
    private String evaluated() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsCorePlatformStubsThenBootstrapper() {
        assertSame(context, ready);
        // The script context object is itself the engine's bridge interface.
        assertSame(context, bridge);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        int at = page.indexOf("NKScripting = {");
        assertTrue(at > 0);
        for (String name : new String[]{"process", "fs", "console", "crypto", "timer"}) {
            int stub = page.indexOf("NKScripting.exportPlugin('io.cydeto.platform." + name + "'");
            // Each stub must come after the previous one and be wrapped in its own loadplugin
            // function that also starts after it, which fixes the order process, fs, console,
            // crypto, timer.
            assertTrue(name, stub > at && page.lastIndexOf("function loadplugin(){", stub) > at);
            at = stub;
        }
        assertTrue(page.indexOf("function loadbootstrap(){") > at);
        assertTrue(page.contains("process['platform'] = 'android';"));

        // a gone renderer: the client returns at once and rebuilds the runtime 10 s later
        NKScriptContext old = context;
        long begin = System.nanoTime();
        // Returning true reports the crash as handled; the runtime is rebuilt later through a
        // delayed post rather than inside this call.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        // A 5 s bound shows that the 10 s delay is scheduled on the looper, not waited out inside
        // the client.
        assertTrue(System.nanoTime() - begin < 5_000_000_000L);
        // Running 10 s of looper time fires the rebuild; the delegate then records a new context,
        // and the old WebView is destroyed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotSame(old, context);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void fileSystemRoundTripSyncAndAsync() throws Exception {
        File files = app.getFilesDir();
        // fs paths are taken relative to the data directory
        String dir = Environment.getDataDirectory().toPath().relativize(files.toPath()).toString();
        String path = "{\"path\":\"" + dir + "/a.txt\"}";
        // The content goes in base64; the next assertions show that it is stored as the five bytes
        // "hello", which matches the size 5 reported by stat.
        assertEquals("[true]", call("fs", "writeContentSync", "[" + path + ",\"aGVsbG8=\"]"));
        assertEquals("hello", new String(Files.readAllBytes(new File(files, "a.txt").toPath())));
        assertEquals("[true]", call("fs", "existsSync", "[\"" + dir + "/a.txt\"]"));
        assertTrue(call("fs", "statSync", "[\"" + dir + "/a.txt\"]").contains("\"size\":5"));
        assertEquals("[\"hello\"]", call("fs", "getContentSync", "[" + path + "]"));
        assertEquals("[true]", call("fs", "moveSync", "[\"" + dir + "/a.txt\",\"" + dir + "/b.txt\"]"));
        assertEquals("[false]", call("fs", "existsSync", "[\"" + dir + "/a.txt\"]"));
        assertEquals("[true]", call("fs", "unlinkSync", "[\"" + dir + "/b.txt\"]"));
        assertEquals("[true]", call("fs", "mkdirSync", "[\"" + dir + "/sub\"]"));
        assertTrue(new File(files, "sub").isDirectory());
        assertEquals("[true]", call("fs", "rmdirSync", "[\"" + dir + "/sub\"]"));
        // Every file and folder made above has been removed again, so the files directory is back
        // to empty.
        assertTrue(files.list().length == 0);

        // The callback number is chosen by the caller, and each answer names it; "aGk=" is read
        // back below as "hi".
        call("fs", "writeContentAsync", "[" + path + ",\"aGk=\",{\"$nkcb\":4}]");
        assertEquals("NKScripting.callbacks[4](null,true)", evaluated());
        call("fs", "getContentAsync", "[" + path + ",{\"$nkcb\":5}]");
        assertEquals("NKScripting.callbacks[5](null,\"hi\")", evaluated());
        call("fs", "statAsync", "[\"" + dir + "/none\",{\"$nkcb\":6}]");
        // A failure passes only the error message as the callback's first argument.
        assertEquals("NKScripting.callbacks[6](\"stat error\")", evaluated());
    }

    @Test
    public void processCryptoAndConsole() throws Exception {
        call("process", "nextTick", "[{\"$nkcb\":1}]");
        assertEquals("NKScripting.callbacks[1]()", evaluated());
        Object[] seen = new Object[1];
        NKEventEmitter.global.once("nk.test", (event, data) -> seen[0] = data);
        call("process", "emit", "[\"nk.test\",{\"a\":1}]");
        // Emit delivers to Java listeners through the main looper; the JSON object arrives as a
        // Map with an Integer value.
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonMap("a", 1), seen[0]);

        // The result is wrapped in an outer array; its first element holds 64 byte values, each
        // from 0 to 255.
        JSONArray bytes = new JSONArray(call("crypto", "getRandomBytesSync", "[64]")).getJSONArray(0);
        assertEquals(64, bytes.length());
        for (int i = 0; i < bytes.length(); i++) {
            assertTrue(bytes.getInt(i) >= 0 && bytes.getInt(i) < 256);
        }

        call("console", "log", "[\"hello from script\"]");
        assertTrue(ShadowLog.getLogsForTag("NKLogging").stream().anyMatch(log -> log.msg.equals("hello from script")));
        // An unknown method returns an error object instead of a result array.
        assertTrue(call("console", "nothing", "[]").startsWith("{\"error\":"));
    }

    @Test
    public void timerFiresOnTheMainLooper() {
        // setTimeout returns the timer id synchronously; the callback stays pending until 500 ms
        // of looper time has passed.
        assertEquals("[1]", call("timer", "setTimeout", "[{\"$nkcb\":2},500]"));
        assertNotEquals("NKScripting.callbacks[2]()", evaluated());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("NKScripting.callbacks[2]()", evaluated());
    }

    /**
     * A minimal export used in three ways: added as it is, registered as a class, and passed into
     * script as an instance; setScriptValue keeps the script-side handle it receives.
     */
    public static class Connection implements NKScriptExport, NKPlugin {
        NKScriptValue value;

        @JavascriptInterface
        public String name(String prefix) {
            return prefix + " connection";
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void setScriptValue(NKScriptValue scriptValue) {
            value = scriptValue;
        }
    }

    @Test
    public void javaObjectsPassedToScriptAreWrappedAndInterfacePluginsAddedAsTheyAre() throws Exception {
        Map<String, Object> options = new HashMap<>();
        // The JavascriptInterface bridge option adds the object to the WebView unwrapped, as the
        // assertSame below checks.
        options.put("bridge", NKScriptExport.NKScriptExportType.JavascriptInterface);
        Connection plain = new Connection();
        context.loadPlugin(plain, "test.plain", options);
        // Registering the class lets later Connection objects sent to script be typed as
        // test.Connection.
        context.loadPlugin(Connection.class, "test.Connection", new HashMap<>());
        NKScriptValue server = context.loadPlugin(new Connection(), "test.server", new HashMap<>());
        Connection connection = new Connection();
        // Sending a Java object through invokeMethod wraps it as an instance with the id '#1' of
        // the registered class, while the Map goes in as JSON.
        server.invokeMethod("emit", new Object[]{"connection", connection, Collections.singletonMap("id", 7)});
        assertEquals("test.server.emit(\"connection\",NKScripting.instance('#1', \"test.Connection\"),{\"id\":7})",
                evaluated());
        assertSame(plain, shadowOf(webView).getJavascriptInterface("test.plain"));
        assertEquals("NKScripting.instances['#1']", connection.value.namespace);
        // The wrapped instance can be called back through the bridge by its id.
        assertEquals("[\"a connection\"]", bridge.invoke("#1", "name", "[\"a\"]"));
    }
}
