/*
 * Robolectric tests that build NKService, bind a Messenger to it and drive it with the same
 * messages a client sends, while script calls are made straight through the engine's JavaScript
 * bridge. Replies land on a main-looper handler and are collected in a list, so every helper idles
 * the main looper and polls until a reply or an evaluated script appears. Before each test the
 * service is created, bound and started, which sets the shared webView and bridge fields. start()
 * can run again to replace them. After each test the service is destroyed and the default
 * uncaught-exception handler saved at setup is put back.
 */
package com.sap.cloud4custex;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;

import com.sap.cloud4custex.nkapp.braincontext.NKCBrainContext;
import com.sap.cloud4custex.nkapp.socketserver.NKCHttpServer;
import com.sap.cloud4custex.nkapp.sqlcipherplugin.NKSQLCipherPlugin;
import com.sap.cloud4custex.security.SecurityUtilTest;

import io.cydeto.nkscripting.engines.androidwebview.NKEngineAndroidWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** NKService driven through its Messenger as Aurora drives it; its exports reached as script reaches them. */
@RunWith(RobolectricTestRunner.class)
public class NKServiceTest {
    /**
     * Script-side name of the HTTP server object; both the emitted "connection" events and
     * registerPathsSync address it by this name.
     */
    private static final String SERVER = "io.cydeto.platform.httpServer";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only on the main looper by the client handler and drained by reply(), which removes
     * each message it returns.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a message once handleMessage returns, so a copy is kept to read
            // its data later.
            replies.add(Message.obtain(msg));
        }
    });
    /**
     * The service run may replace the process-wide default handler, so it is saved here and
     * restored in stop() to keep it from leaking into later tests.
     */
    private Thread.UncaughtExceptionHandler uncaught;
    private ServiceController<NKService> controller;
    private Messenger service;
    private WebView webView;
    private NKEngineAndroidWebView bridge;

    @Before
    public void bindAndStart() throws Exception {
        uncaught = Thread.getDefaultUncaughtExceptionHandler();
        // Flags 0 and start id 1; onBind with an empty Intent then gives the binder that the
        // service Messenger wraps.
        controller = Robolectric.buildService(NKService.class).create().startCommand(0, 1);
        service = new Messenger(controller.get().onBind(new Intent()));
        start();
    }

    @After
    public void stop() {
        // Null when a test has already destroyed the service itself and cleared the field, so it
        // is not destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
    }

    /**
     * Sends START_CYDETO with the options map under "options" and a token query parameter, then
     * idles so the service handles it on the main looper. It then reads the WebView from the
     * service's private "context" field and the bridge registered on it. A second call picks up
     * the new WebView the restart creates.
     */
    private void start() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("name", "brain");
        Bundle bundle = new Bundle();
        bundle.putSerializable("options", options);
        bundle.putString("tokenQueryParam", "token=1");
        send(NKService.START_CYDETO, bundle);
        shadowOf(getMainLooper()).idle();
        webView = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "context"), "webView");
        bridge = (NKEngineAndroidWebView) shadowOf(webView).getJavascriptInterface(NKEngineAndroidWebView.BRIDGE);
    }

    /**
     * replyTo routes every answer to the client handler, and so into replies.
     */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /** Idles the main looper until the engine evaluates script that starts with the text. */
    private String evaluated(String start) throws InterruptedException {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds, since the engine's work
        // can finish on other threads and post back to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            // Only the most recent evaluation is compared, so a matching script that is followed
            // by another within one idle pass is not seen.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(start)) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not evaluated: " + start + " (last " + shadowOf(webView).getLastEvaluatedJavascript() + ")");
    }

    /**
     * Returns the first collected reply with the given what. Removing it means a later call for
     * the same what waits for a new message.
     */
    private Bundle reply(int what) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            for (Message msg : replies) {
                if (msg.what == what) {
                    // Removing during the for-each is followed at once by return, so iteration
                    // never continues over the changed list.
                    replies.remove(msg);
                    return msg.getData();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what);
    }

    /**
     * Looks at every broadcast sent since the test began, not only the ones sent since the last
     * call.
     */
    private boolean broadcast(String action) {
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /**
     * Each platform stub must appear in the loaded page after the previous one, beginning after
     * the timer stub, and the bootstrap function must come after all of them. Each stub's index
     * becomes the lower bound for the next.
     */
    @Test
    public void messageZeroStartsTheRuntimeWithTheAppExportsInForeground() {
        assertEquals("brain", NKEngineAndroidWebView.storedOptions.get("name"));
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        int at = page.indexOf("('io.cydeto.platform.timer'");
        for (String name : new String[]{"nkBrainContext", "nkLogWriterPlugin", "nkSqlCipherPlugin", "HttpConnection",
                "httpServer", "webSocketServer", "WebSocketConnection"}) {
            int stub = page.indexOf("('io.cydeto.platform." + name + "'");
            assertTrue(name, stub > at);
            at = stub;
        }
        assertTrue(page.indexOf("function loadbootstrap(){") > at);
        assertTrue(shadowOf(webView).getJavascriptInterface("io.cydeto.platform.nkSqlCipherPlugin") instanceof NKSQLCipherPlugin);
        assertEquals(app.getString(R.string.app_running_notification),
                shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentTitle());
        // a sticky restart after the process died comes with no intent
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
    }

    /**
     * Sends SERVE_REQUEST whose request map holds only originalUrl "/api/x?q=1".
     */
    private void request() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("originalUrl", "/api/x?q=1");
        Bundle bundle = new Bundle();
        bundle.putSerializable("request", request);
        send(NKService.SERVE_REQUEST, bundle);
    }

    /** A request on the script's path; the script answers unless the answer is null. */
    private Bundle serve(String id, String answer) throws Exception {
        request();
        // The expected script ends with the request serialized by org.json, which escapes "/" as
        // "\/", so the full call must equal the prefix plus {"originalUrl":"\/api\/x?q=1"}).
        String emit = SERVER + ".emit(\"connection\",NKScripting.instance('" + id + "', \"io.cydeto.platform.HttpConnection\"),";
        assertEquals(emit + "{\"originalUrl\":\"\\/api\\/x?q=1\"})", evaluated(emit));
        if (answer != null) {
            // The argument list is a JSON array holding the single answer string.
            bridge.invoke(id, "setResponseSync", new JSONArray().put(answer).toString());
        }
        return reply(NKService.SERVE_RESPONSE);
    }

    /**
     * One answer below the IPC threshold comes back inline. One of IPC_PAYLOAD_THRESHOLD + 1
     * characters comes back as a file Uri whose file holds the text, with "large" true. An
     * unanswered request, with the wait cut to one second, comes back with no response.
     */
    @Test
    public void scriptRegisteredPathsAnswerRequestsSmallAndLarge() throws Exception {
        // One argument, itself an array of paths; the service then tells the client the path
        // through REGISTER_PATH.
        bridge.invoke(SERVER, "registerPathsSync", "[[\"api\"]]");
        assertEquals("api", reply(NKService.REGISTER_PATH).getString("path"));

        Bundle small = serve("#1", "{\"status\":200}");
        assertFalse(small.getBoolean("large"));
        assertEquals("{\"status\":200}", small.getString("response"));

        String text = "x".repeat(Constants.IPC_PAYLOAD_THRESHOLD + 1);
        Bundle large = serve("#2", text);
        assertTrue(large.getBoolean("large"));
        assertEquals(text, new String(Files.readAllBytes(new File(((Uri) large.getParcelable("response")).getPath()).toPath()), UTF_8));

        // a request the script never answers is answered with none once the wait ends
        ReflectionHelpers.setStaticField(NKCHttpServer.class, "responseTimeoutSeconds", 1L);
        // The wait is a static field shared by every test, so it is set back to 300 even if the
        // assertion fails.
        try {
            assertNull(serve("#3", null).getString("response"));
        } finally {
            ReflectionHelpers.setStaticField(NKCHttpServer.class, "responseTimeoutSeconds", 300L);
        }
    }

    @Test
    public void brainContextAndLogWriter() throws Exception {
        JSONObject paths = new JSONArray(bridge.invoke("io.cydeto.platform.nkBrainContext", "getResourcePathsSync", "[\"paths\"]"))
                .getJSONObject(0);
        assertEquals(new File(app.getFilesDir(), "www").getAbsolutePath(), paths.getString("bundle"));
        assertEquals(paths.getString("bundle"), paths.getString("documents"));
        // a brain context the runtime replaced, once finalized, leaves the running one's handler
        ReflectionHelpers.callInstanceMethod(new NKCBrainContext(app, controller.get()), "finalize");
        // Signalling that the script application is ready should make the runtime emit nk.appReady
        // on the brain context, even after a replaced brain context was finalized.
        bridge.invoke("io.cydeto.platform.process", "emit", "[\"nk.jsApplicationReady\",null]");
        evaluated("io.cydeto.platform.nkBrainContext.emit(\"nk.appReady\")");
        bridge.invoke("io.cydeto.platform.nkBrainContext", "notifyBrainDidLoad", "[]");
        assertTrue(broadcast("com.sap.cloud4custex.BrainDidLoad"));

        File c4c = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "c4cex");
        // The debug and logs directories and an existing debugLogs.txt are made before the call,
        // so the test can read the line the error call appends there.
        new File(c4c, "debug").mkdirs();
        new File(c4c, "logs").mkdirs();
        File log = new File(c4c, "logs/debugLogs.txt");
        log.createNewFile();
        bridge.invoke("io.cydeto.platform.nkLogWriterPlugin", "error", "[\"script failed\"]");
        assertTrue(ShadowLog.getLogsForTag("NKLoggerPlugin:warning").stream().anyMatch(l -> l.msg.equals("script failed")));
        assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).contains("Log-ERROR TAG-NKLoggerPlugin MESSAGE=script failed"));
    }

    @Test
    public void webSocketConnectionMessagesBothWays() throws Exception {
        // TLS to the local WebSocket server port through the socket factory that trusts the app's
        // certificate; the 10 s read timeout bounds the reads below.
        try (Socket socket = SecurityUtilTest.appTrust().createSocket("localhost", Constants.WEBSOCKET_SERVER_PORT)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // A standard version 13 upgrade request with a fixed key; the server must answer with
            // status 101.
            out.write(("GET / HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(UTF_8));
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                head.append((char) in.read());
            }
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101"));
            evaluated("io.cydeto.platform.webSocketServer.emit(\"connection\",NKScripting.instance('#1', \"io.cydeto.platform.WebSocketConnection\"))");
            // a masked text frame (mask 0) "hello"
            out.write(new byte[]{(byte) 0x81, (byte) 0x85, 0, 0, 0, 0, 'h', 'e', 'l', 'l', 'o'});
            evaluated("NKScripting.instances['#1'].emit(\"message\",\"hello\")");
            bridge.invoke("#1", "send", "[\"hi\"]");
            // The server's frame is unmasked: 0x81, length 2, then 'h' and 'i', four bytes in all,
            // printed as "81 2 h i".
            byte[] frame = new byte[4];
            in.readFully(frame);
            assertEquals("81 2 h i", String.format("%x %x %c %c", frame[0], frame[1], frame[2], frame[3]));
        }
    }

    /**
     * Passes the request as [id, "nkSqlCipherPlugin", action, [args]] and waits for the callback
     * script "javascript:NKScripting.sqlCipherCallback('id',JSON, false);void(0);". The JSON is
     * cut out between the first comma and the last ", false);". With id "1" the first comma is the
     * one right after '1', so ids must not contain commas.
     */
    private JSONObject sql(NKSQLCipherPlugin plugin, String id, String action, String args) throws Exception {
        plugin.execute(id, "[\"" + id + "\",\"nkSqlCipherPlugin\",\"" + action + "\",[" + args + "]]", "NKScripting.sqlCipherCallback");
        String js = evaluated("javascript:NKScripting.sqlCipherCallback('" + id + "',");
        assertTrue(js.endsWith(", false);void(0);"));
        return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(", false);")));
    }

    @Test
    public void sqlCipherRequestsAnswerThroughTheScriptCallback() throws Exception {
        NKSQLCipherPlugin plugin = (NKSQLCipherPlugin) shadowOf(webView).getJavascriptInterface("io.cydeto.platform.nkSqlCipherPlugin");
        String ok = "{\"status\":1,\"message\":{}}";
        // Status 1 with an empty message object is what every success here returns.
        assertEquals(ok, sql(plugin, "1", "open", "{\"name\":\"t.db\",\"password\":\"key\"}").toString());
        JSONArray batch = sql(plugin, "2", "executeSqlBatch", "{\"dbargs\":{\"dbname\":\"t.db\"},\"executes\":["
                + "{\"sql\":\"CREATE TABLE t (a INTEGER, b TEXT)\",\"qid\":\"q1\",\"params\":[]},"
                + "{\"sql\":\"INSERT INTO t VALUES (?, ?)\",\"qid\":\"q2\",\"params\":[7,\"x\"]},"
                + "{\"sql\":\"SELECT * FROM t\",\"qid\":\"q3\",\"params\":[]},"
                + "{\"sql\":\"SELECT * FROM none\",\"qid\":\"q4\",\"params\":[]}]}").getJSONArray("message");
        // The batch results follow the order of the executes: index 1 is the insert, 2 the select
        // with one row, and 3 the failing select. The error on q4 is reported in its own entry.
        assertEquals(1, batch.getJSONObject(1).getJSONObject("result").getInt("rowsAffected"));
        assertEquals("q3", batch.getJSONObject(2).getString("qid"));
        assertEquals("[{\"a\":7,\"b\":\"x\"}]", batch.getJSONObject(2).getJSONObject("result").getJSONArray("rows").toString());
        assertEquals("error", batch.getJSONObject(3).getString("type"));
        assertTrue(batch.getJSONObject(3).getJSONObject("result").getString("message").contains("no such table"));
        assertEquals(ok, sql(plugin, "3", "close", "{\"path\":\"t.db\"}").toString());
        // After close, a batch on the same name gets status 2.
        JSONObject closed = sql(plugin, "4", "backgroundExecuteSqlBatch",
                "{\"dbargs\":{\"dbname\":\"t.db\"},\"executes\":[{\"sql\":\"SELECT 1\",\"qid\":\"q5\"}]}");
        assertEquals(2, closed.getInt("status"));
        assertEquals(ok, sql(plugin, "5", "delete", "{\"path\":\"t.db\"}").toString());
        // A second delete of the same file also gets status 2.
        assertEquals(2, sql(plugin, "6", "delete", "{\"path\":\"t.db\"}").getInt("status"));
    }

    /**
     * Checks that a second START_CYDETO rebuilds the runtime with scripts from the files
     * directory, that a thread dying is broadcast, that requests after shutdown get no response,
     * and that destroying the service broadcasts a restart and closes the WebSocket port.
     */
    @Test
    public void restartsOnMessageZeroAndTellsAuroraOfCrashAndEnd() throws Exception {
        // the files directory is a search path: its script resources come before the assets
        File lib = new File(app.getFilesDir(), "lib/platform/nkLogWriter.js");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "// nkLogWriter from the files directory".getBytes(UTF_8));
        // A restart must create a new WebView and destroy the old one.
        WebView first = webView;
        start();
        assertNotSame(first, webView);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("// nkLogWriter from the files directory"));
        // Removed so later tests load the script from the assets again.
        assertTrue(lib.delete());

        // The exception reaches the default uncaught-exception handler; the test expects that
        // handler to broadcast UnbindCydeto.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("runtime thread died");
        });
        crash.start();
        crash.join();
        assertTrue(broadcast("com.sap.cloud4custex.UnbindCydeto"));

        // message 999 ends the runtime; a request from a client still bound is answered with none
        send(NKService.SHUTDOWN_CYDETO, new Bundle());
        // Sent after SHUTDOWN_CYDETO while the client is still bound; the reply has a null
        // response.
        request();
        assertNull(reply(NKService.SERVE_RESPONSE).getString("response"));

        controller.destroy();
        // Cleared so stop() does not destroy the service a second time.
        controller = null;
        assertTrue(broadcast("com.sap.cloud4custex.restartCydeto"));
        // A plain connection attempt; ConnectException shows nothing listens on the port any more.
        try (Socket closed = new Socket("localhost", Constants.WEBSOCKET_SERVER_PORT)) {
            fail("the WebSocket server still listens");
        } catch (ConnectException expected) {
            // stopped
        }
    }
}
