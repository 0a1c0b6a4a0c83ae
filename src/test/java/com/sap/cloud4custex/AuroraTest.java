/*
 * Launches Aurora through AppRun as the launcher does and checks the activity's own duties. These
 * include the local HTTPS server on 9043 and the start page that waits for it, and the fallback to
 * noproxy.html, with a data backup, when that port is taken. They also cover first-run consent,
 * the WebView client's caching, certificate and link handling, the back key, the
 * EmbeddedServerPlugin answers, and the Cydeto runtime that runs in the bound NKService. Each test
 * starts its own app, and closeApp ends it and resets the default locale, which one test switches.
 * Helpers build fake requests, read the certificate a local port presents, and feed SSL errors to
 * a client to see whether it proceeds.
 */
package com.sap.cloud4custex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sap.cloud4custex.security.CertPinning.SSLPinning;
import com.sap.cloud4custex.security.SecurityUtilTest;

import fi.iki.elonen.NanoHTTPD;

import io.cydeto.nkscripting.engines.androidwebview.NKEngineAndroidWebView;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Aurora's own jobs, from its start as the launcher does it. */
@RunWith(RobolectricTestRunner.class)
public class AuroraTest {
    /**
     * This is the page the app loads once its server check succeeds. The fallback when the port is
     * held is noproxy.html.
     */
    private static final String START_PAGE = "file:///android_asset/www/index.html";

    @After
    public void closeApp() {
        AppRun.close();
        // consentOnFirstRunInChinaIsStored switches the default locale, and this puts it back so
        // later tests don't see the consent dialog.
        Locale.setDefault(Locale.US);
    }

    private static WebView webView(Aurora aurora) {
        // The Cordova web view's Android view is cast to WebView so Robolectric's shadow can
        // expose its client and the last evaluated JavaScript.
        return (WebView) AppRun.webView(aurora).getView();
    }

    @Test
    public void launchServesLocallyAndLoadsTheStartPage() throws Exception {
        Bundle managed = new Bundle();
        managed.putBoolean("disablecertificatepinning", true);
        // The managed configuration is set before launch, so the app reads the flag at start.
        // AppRun only puts in an empty Bundle when none is set.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(managed);
        Aurora aurora = AppRun.launch();
        assertTrue(SSLPinning.isMdmDisableCertPinning());
        // The first service the activity started is NKService, and the mBound check next shows the
        // bind completed.
        assertEquals(NKService.class.getName(), shadowOf(aurora).getNextStartedService().getComponent().getClassName());
        assertTrue(ReflectionHelpers.getField(aurora, "mBound"));
        // the start page (not noproxy.html) means the server answered the dummy.txt check
        assertEquals(START_PAGE, AppRun.webView(aurora).getUrl());
        assertFalse(new File(aurora.getFilesDir(), "www/dummy.txt").exists());
        // and keeps answering, refusing a request without the page's token
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:9043/index.html").openConnection();
        connection.setSSLSocketFactory(SecurityUtilTest.appTrust());
        connection.setHostnameVerifier((host, session) -> true);
        // The request has no token query parameter from the page, so the server refuses it with
        // 403.
        assertEquals(403, connection.getResponseCode());
        // Cordova's allow-list lets the page navigate to and request the app's server
        PluginManager plugins = AppRun.webView(aurora).getPluginManager();
        assertTrue(plugins.shouldAllowNavigation("https://localhost:9043/index.html"));
        assertTrue(plugins.shouldAllowRequest("https://localhost:9043/index.html"));
        // so the client leaves the page to the web view, which loads it from the server
        WebView view = webView(aurora);
        // A null response means the client does not serve this request itself.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get("https://localhost:9043/index.html")));
    }

    /** A server socket whose bind takes half a second, as on a slow device. */
    private static final class SlowBind extends ServerSocket {
        /**
         * This is the real secure socket. Every override here passes straight to it, so only
         * bind's delay differs from the app's own socket.
         */
        private final ServerSocket socket;

        SlowBind(ServerSocket socket) throws IOException {
            this.socket = socket;
        }

        @Override
        public void bind(SocketAddress endpoint) throws IOException {
            try {
                // The delay comes before binding, so the port is not yet listening for half a
                // second after the server starts.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            socket.bind(endpoint);
        }

        @Override
        public Socket accept() throws IOException {
            return socket.accept();
        }

        @Override
        public int getLocalPort() {
            return socket.getLocalPort();
        }

        @Override
        public void setReuseAddress(boolean on) throws SocketException {
            socket.setReuseAddress(on);
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public void close() throws IOException {
            socket.close();
            // super.close also closes the wrapper's own unbound socket, made by the ServerSocket
            // constructor.
            super.close();
        }
    }

    @Test
    public void startPageWaitsUntilTheServerListens() {
        ActivityController<Aurora> slow = AppRun.start(aurora -> {
            // The original factory is captured before it is replaced, so SlowBind wraps the app's
            // TLS socket instead of a plain one.
            NanoHTTPD.ServerSocketFactory secure = aurora.getWebServer().getServerSocketFactory();
            // This runs in the start callback, between creation and start, so the server opened at
            // start binds through SlowBind.
            aurora.getWebServer().setServerSocketFactory(() -> new SlowBind(secure.create()));
        });
        // The wait is for any URL, and the assertion then tells the start page apart from
        // noproxy.html.
        AppRun.await("start page loaded", 20, () -> AppRun.webView(slow.get()).getUrl() != null);
        assertEquals(START_PAGE, AppRun.webView(slow.get()).getUrl());
    }

    @Test
    public void startFallsBackToNoProxyWhenThePortIsHeld() throws IOException {
        // state.txt sits in the app's data folder, the parent of its files directory. other.txt
        // goes into the shared c4ctemp folder to check that nothing is taken from there.
        File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        File state = new File(data, "state.txt");
        Files.write(state.toPath(), "s".getBytes());
        File shared = Environment.getExternalStoragePublicDirectory("c4ctemp");
        shared.mkdirs();
        Files.write(new File(shared, "other.txt").toPath(), "o".getBytes());
        // The port is held on loopback before the app starts, so the app's server can't use it.
        try (ServerSocket held = new ServerSocket(9043, 1, InetAddress.getLoopbackAddress())) {
            // the other program closes each connection: the app's check of dummy.txt gets no answer
            new Thread(() -> {
                try {
                    while (true) held.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            // start() is used rather than launch(), because the wait here is on getUrl, which is
            // set on the fallback page too.
            ActivityController<Aurora> blocked = AppRun.start();
            AppRun.await("start page loaded", 20, () -> AppRun.webView(blocked.get()).getUrl() != null);
            assertEquals("file:///android_asset/www/noproxy.html", AppRun.webView(blocked.get()).getUrl());
            // the app's data files are backed up, but not to shared storage
            assertFalse(new File(shared, "state.txt").exists());
            // The app closes while the port is still held; the held socket closes when the try
            // block ends, which also ends the accepting thread.
            AppRun.close();
        }
        // Deleting the file means only a restore from the backup can bring it back on the next
        // launch.
        state.delete();
        AppRun.launch();
        // the next start restores them, and takes nothing from shared storage
        assertTrue(state.exists());
        assertFalse(new File(data, "other.txt").exists());
    }

    @Test
    public void consentOnFirstRunInChinaIsStored() {
        // With Simplified Chinese as the default locale, the first start shows the privacy dialog
        // before going on.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        ActivityController<Aurora> first = AppRun.start();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Privacy Statement", shadowOf(consent).getTitle().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's handler, which stores the consent.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = first.get().getSharedPreferences("com.sap.byd.cod.preferenceplugin.PREFERENCE_KEY", 0);
        // The stored version code is the app's own, and the agreement time is stored as a string.
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("APP_VERSION_CODE", 0));
        assertNotNull(prefs.getString("APP_AGREEMENT_TIME", null));
        // it goes on: the start page loads (and no check of the closed app's server is left running)
        AppRun.await("start page loaded", 20, () -> AppRun.webView(first.get()).getUrl() != null);
        assertEquals(START_PAGE, AppRun.webView(first.get()).getUrl());
        AppRun.close();

        // Only dialogs shown after this count, that is during the second launch, are checked for
        // the consent title.
        int shown = ShadowDialog.getShownDialogs().size();
        AppRun.launch();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(dialog instanceof AlertDialog
                    && "Privacy Statement".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
        }
    }

    /**
     * header is read as one optional name and value pair: header[0] is the name, header[1] the
     * value. Any further entries are ignored.
     */
    private static WebResourceRequest get(String url, String... header) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return header.length == 0 ? Collections.emptyMap() : Collections.singletonMap(header[0], header[1]);
            }
        };
    }

    @Test
    public void webViewClientCachesResourcesAndJudgesCertificates() throws Exception {
        Aurora aurora = AppRun.launch();
        WebView view = webView(aurora);
        WebViewClient client = shadowOf(view).getWebViewClient();
        File resource = new File(aurora.getFilesDir(), "www/resources/lib.js");
        resource.getParentFile().mkdirs();
        Files.write(resource.toPath(), "var lib;".getBytes());
        // A file under www/resources is served with a JavaScript MIME type.
        WebResourceResponse served = client.shouldInterceptRequest(view, get("https://localhost:9043/resources/lib.js"));
        assertEquals("application/javascript", served.getMimeType());
        resource.delete();
        // The file is gone now, so the same bytes coming back prove that the first request stored
        // them in the cache.
        WebResourceResponse cached = client.shouldInterceptRequest(view, get("https://localhost:9043/resources/lib.js"));
        assertEquals("var lib;", new String(cached.getData().readAllBytes()));
        // a request flagged for the cache is fetched once and then served from it
        File style = new File(aurora.getFilesDir(), "www/css/app.css");
        style.getParentFile().mkdirs();
        Files.write(style.toPath(), "p{}".getBytes());
        // The first flagged request returns null, which leaves it to the web view; the later calls
        // below get data back.
        assertNull(client.shouldInterceptRequest(view, get("https://localhost:9043/css/app.css", "sap-cache", "true")));
        // serving from the cache leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            client.shouldInterceptRequest(view, get("https://localhost:9043/resources/lib.js")).getData().close();
            client.shouldInterceptRequest(view, get("https://localhost:9043/css/app.css", "sap-cache", "true")).getData().close();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
        // while another request writes a resource into the cache, this one is left to the web view
        Files.write(new File(resource.getParentFile(), "new.js").toPath(), "var lib;".getBytes());
        // The key is the absolute value of the path's hashCode, as a string, for the same path the
        // request asks for. The editor held open marks that entry as being written.
        DiskLruCache.Editor writing = ((DiskLruCache) ReflectionHelpers.getField(client, "cache"))
                .edit(String.valueOf(Math.abs("/resources/new.js".hashCode())));
        assertNull(client.shouldInterceptRequest(view, get("https://localhost:9043/resources/new.js")));
        // Aborting releases the editor so the entry isn't left locked for the cache.
        writing.abort();

        // the app's own certificate is taken on the local server, a foreign one with its name is not
        assertTrue(proceeds(client, view, peerCertificate(9043), "https://localhost:9043/index.html"));
        // A certificate from another key store, on the same URL, is not accepted.
        assertFalse(proceeds(client, view, foreignCertificate(), "https://localhost:9043/index.html"));

        // an app file opens in the web view; a downloaded file in a viewer, through the app's provider
        // (whose roots FileProvider keeps per process: each test here has other app folders)
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File page = new File(aurora.getFilesDir(), "www/page.html");
        Files.write(page.toPath(), "<p>".getBytes());
        // false leaves a file under the app's www to the web view, and no activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(view, Uri.fromFile(page).toString()));
        assertNull(shadowOf(aurora).getNextStartedActivity());
        File download = new File(aurora.getExternalCacheDir(), "doc.pdf");
        Files.write(download.toPath(), "%PDF".getBytes());
        // A local-server URL naming a file under the external cache directory is handed to a
        // viewer by a content: URI.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://localhost:9043" + download.getAbsolutePath()));
        assertEquals("content", shadowOf(aurora).getNextStartedActivity().getData().getScheme());

        // an object link opens the object in the page
        assertTrue(client.shouldOverrideUrlLoading(view, "https://my.example/ui?bo=Account&param.Key=42"));
        // From the bo and param.Key query values, the client builds this call in the page.
        assertEquals("sap.client.getCurrentApplication().navigateToObjectDetail(\"Account\", \"42\")",
                shadowOf(view).getLastEvaluatedJavascript());
    }

    /** Whether the client lets the web view go on after an untrusted certificate on the url. */
    private static boolean proceeds(WebViewClient client, WebView view, X509Certificate certificate, String url) {
        // The one-element array lets the anonymous handler record the call. cancel does nothing,
        // so false covers both a cancel and no answer.
        boolean[] proceeded = new boolean[1];
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), url));
        return proceeded[0];
    }

    private static X509Certificate foreignCertificate() throws Exception {
        KeyStore foreign = SecurityUtilTest.foreignKeyStore();
        // The test uses the certificate under the foreign store's first alias.
        return (X509Certificate) foreign.getCertificate(foreign.aliases().nextElement());
    }

    /** A client that takes any certificate, as the WebView does for the app's own server. */
    private static SSLSocketFactory acceptingAll() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The trust manager checks nothing, so the handshake completes for any server and the
        // presented certificate can be read.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }

    /** The certificate the app's server on the local port presents. */
    private static X509Certificate peerCertificate(int port) throws Exception {
        try (SSLSocket socket = (SSLSocket) acceptingAll().createSocket("localhost", port)) {
            // The first peer certificate is the server's own, the leaf of the chain.
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
    }

    @Test
    public void backKeyHidesTheAssistant() {
        Aurora aurora = AppRun.launch();
        aurora.onBackPressed();
        // The back key runs this JavaScript in the page and does not finish the activity.
        assertEquals("app.hideAssistant(); app.clearChatAssistant();", shadowOf(webView(aurora)).getLastEvaluatedJavascript());
        assertFalse(aurora.isFinishing());
    }

    @Test
    public void embeddedServerPluginAnswersPathsAndPort() throws Exception {
        Aurora aurora = AppRun.launch();
        String token = aurora.getWebServer().getTokenQueryParam();
        // getIndexPath carries the same token query parameter that the server requires of page
        // requests.
        assertTrue(AppRun.exec(aurora, "EmbeddedServerPlugin", "getIndexPath", "[]").contains(token));
        assertTrue(AppRun.exec(aurora, "EmbeddedServerPlugin", "getRootPath", "[]").contains("localhost:9043"));
        assertTrue(AppRun.exec(aurora, "EmbeddedServerPlugin", "getWebsocketServerPort", "[]").contains("[\"9044\"]"));
        assertTrue(AppRun.exec(aurora, "EmbeddedServerPlugin", "setProxyBaseUrl",
                "[\"https://localhost:9043/proxy/https/backend.example/sap/c4c\"]").contains("',true,1,"));
        // The server keeps only the scheme and host taken from the part after proxy/https/, with
        // the path /sap/c4c dropped.
        assertEquals("https://backend.example", ReflectionHelpers.getField(aurora.getWebServer(), "proxiedServer"));
    }

    /** Starts the runtime as the page does, through CydetoPlugin; returns the callback id. */
    private static String startCydeto(Aurora aurora) {
        // The name brain is checked after a restart to show that the start options were kept.
        return AppRun.send(aurora, "CydetoPlugin", "start", "[{\"options\":{\"name\":\"brain\"}}]");
    }

    /** The engine's WebView once the service has loaded the runtime. */
    private static WebView engine() {
        // The service's context field is set once it has loaded the runtime; its webView is the
        // engine's WebView.
        AppRun.await("runtime started", 10, () -> ReflectionHelpers.getField(AppRun.service(), "context") != null);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(AppRun.service(), "context"), "webView");
    }

    @Test
    public void cydetoStartsTheRuntimeAndScriptPathsAnswerThroughTheServer() throws Exception {
        Aurora aurora = AppRun.launch();
        String started = startCydeto(aurora);
        WebView engine = engine();
        NKEngineAndroidWebView bridge = (NKEngineAndroidWebView) shadowOf(engine).getJavascriptInterface(NKEngineAndroidWebView.BRIDGE);
        // The runtime reports itself loaded through the bridge, and that answers the pending start
        // call with success.
        bridge.invoke("io.cydeto.platform.nkBrainContext", "notifyBrainDidLoad", "[]");
        assertTrue(AppRun.awaitAnswer(aurora, started).contains("',true,1,"));

        // Registering the path api sends requests under /api to the script. Idling lets that
        // registration take effect.
        bridge.invoke("io.cydeto.platform.httpServer", "registerPathsSync", "[[\"api\"]]");
        shadowOf(Looper.getMainLooper()).idle();
        // The page URL with its token goes in as Referer, without which the server refuses the
        // request, as the 403 in the launch test shows.
        String page = "https://localhost:9043/index.html?" + aurora.getWebServer().getTokenQueryParam();
        // The request runs on another thread because its answer waits for the script's response,
        // which this thread supplies below.
        FutureTask<String> request = new FutureTask<>(() -> {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:9043/api/items").openConnection();
            connection.setRequestProperty("Referer", page);
            connection.setSSLSocketFactory(SecurityUtilTest.appTrust()); // the app still trusts its server
            connection.setHostnameVerifier((host, session) -> true);
            return connection.getResponseCode() + " " + connection.getHeaderField("x-script") + " "
                    + new String(connection.getInputStream().readAllBytes());
        });
        new Thread(request).start();
        // The pattern captures the instance id, such as #3, from the connection event emitted to
        // the engine. The array lets the polling lambda keep the matched Matcher.
        Pattern emitted = Pattern.compile("emit\\(\"connection\",NKScripting.instance\\('(#\\d+)'");
        Matcher[] connection = new Matcher[1];
        AppRun.await("connection event", 10, () -> (connection[0] =
                emitted.matcher(String.valueOf(shadowOf(engine).getLastEvaluatedJavascript()))).find());
        // The script answers through that instance with status 200, a header x-script of 1, and
        // the text items.
        bridge.invoke(connection[0].group(1), "setResponseSync",
                "[\"{\\\"status\\\":200,\\\"headers\\\":{\\\"x-script\\\":\\\"1\\\"},\\\"responseText\\\":\\\"items\\\",\\\"response\\\":null}\"]");
        AppRun.await("response", 10, request::isDone);
        assertEquals("200 1 items", request.get()); // the script's header comes back on its text answer

        // with the runtime's server on 9044 started, both local servers' certificates are the app's own
        WebView view = webView(aurora);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(proceeds(client, view, peerCertificate(9043), "https://localhost:9043/index.html"));
        // The runtime's server on 9044 presents a certificate that the page's client also accepts,
        // for a wss URL.
        assertTrue(proceeds(client, view, peerCertificate(9044), "wss://localhost:9044/"));
        WebViewClient runtime = shadowOf(engine).getWebViewClient();
        assertTrue(proceeds(runtime, engine, peerCertificate(9043), "https://localhost:9043/"));
        assertFalse(proceeds(runtime, engine, foreignCertificate(), "https://localhost:9043/"));

        // a request the service can't be sent is answered, not left waiting
        ReflectionHelpers.setField(aurora, "mService", new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        HttpsURLConnection unsent = (HttpsURLConnection) new URL("https://localhost:9043/api/items").openConnection();
        unsent.setRequestProperty("Referer", page);
        unsent.setSSLSocketFactory(SecurityUtilTest.appTrust());
        unsent.setHostnameVerifier((host, session) -> true);
        // The read timeout makes a request left hanging fail within 10 s instead of blocking the
        // test.
        unsent.setReadTimeout(10000);
        // The failed send comes back as a 404 answer.
        assertEquals(404, unsent.getResponseCode());
    }

    @Test
    public void restartAppAndCrashBroadcastsRebindAndRestartTheRuntime() throws Exception {
        Aurora aurora = AppRun.launch();
        String started = startCydeto(aurora);
        WebView first = engine();
        // the script's restartApp reaches CydetoPlugin's receiver, which answers the start
        NKEngineAndroidWebView bridge = (NKEngineAndroidWebView) shadowOf(first).getJavascriptInterface(NKEngineAndroidWebView.BRIDGE);
        bridge.invoke("io.cydeto.platform.nkBrainContext", "restartApp", "[]");
        // restartApp from the script answers the pending start call with success.
        assertTrue(AppRun.awaitAnswer(aurora, started).contains("',true,1,"));

        // Clearing the stored options means the final assertion can only pass if the restart
        // stores them again.
        NKEngineAndroidWebView.storedOptions = null;
        // Unbinds are counted from here, so that two broadcasts leading to exactly one more unbind
        // can be checked.
        int unbound = shadowOf(aurora.getApplication()).getUnboundServiceConnections().size();
        aurora.sendBroadcast(new Intent("com.sap.cloud4custex.UnbindCydeto"));
        aurora.sendBroadcast(new Intent("com.sap.cloud4custex.UnbindCydeto"));
        shadowOf(Looper.getMainLooper()).idle();
        // unbound once: Android throws on a second unbind
        assertEquals(unbound + 1, shadowOf(aurora.getApplication()).getUnboundServiceConnections().size());
        aurora.sendBroadcast(new Intent("com.sap.cloud4custex.restartCydeto"));
        // The engine is read again until the service's context holds a new WebView.
        AppRun.await("runtime restarted", 10, () -> engine() != first);
        assertNotSame(first, engine());
        // The restarted runtime got the same options, including name brain, that the first start
        // passed.
        assertEquals("brain", NKEngineAndroidWebView.storedOptions.get("name"));
    }
}
