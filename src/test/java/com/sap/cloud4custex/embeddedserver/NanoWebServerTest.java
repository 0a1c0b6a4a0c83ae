/*
 * Tests the embedded HTTPS server end to end over real TLS connections. Before each test, the
 * setup writes an index.html into the app's www folder, builds the server over that folder and the
 * external cache, secures it with the app's socket factory and pinning, and starts it. After each
 * test, the server is stopped. Each test sends requests through open and request, using a client
 * that trusts what SecurityUtil.validateSystemTrust accepts. A request is let through when it
 * carries the token query parameter or a Referer whose URL carries it. The proxy test changes the
 * process-wide default SSL socket factory and the MDM pinning switch, and restores both in a
 * finally block.
 */
package com.sap.cloud4custex.embeddedserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.content.FileProvider;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.HttpsStandIn;
import com.sap.cloud4custex.security.CertPinning.CertPinningSettingChecker;
import com.sap.cloud4custex.security.CertPinning.SSLPinning;
import com.sap.cloud4custex.security.SecurityUtil;
import com.sap.cloud4custex.security.SecurityUtilTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The embedded server on https://localhost:9043, built and started as Aurora does. */
@RunWith(RobolectricTestRunner.class)
public class NanoWebServerTest {
    private NanoWebServer server;
    private SSLSocketFactory client;
    /**
     * A page URL carrying the server's token; sending it as Referer authorizes requests whose own
     * URL has no token.
     */
    private String referer;

    @Before
    public void startAsAurora() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File www = new File(app.getFilesDir(), "www");
        www.mkdirs();
        // The body is 16 bytes; the Range test relies on it: bytes=6-9 covers "app" at offsets 6
        // to 8 and "<" at offset 9, giving "app<".
        Files.write(new File(www, "index.html").toPath(), "<html>app</html>".getBytes(UTF_8));
        // Serves from two roots, www and the external cache; the download case below depends on
        // the second root.
        server = new NanoWebServer(app, "localhost", 9043, Arrays.asList(www, app.getExternalCacheDir()), true, null);
        server.makeSecure(SecurityUtil.createSecuredSocketFactory(app), null);
        server.setSslPinning(new SSLPinning());
        server.start(Integer.MAX_VALUE, true);
        // Trusts only what validateSystemTrust accepts, so each request also checks that the app's
        // own certificate passes that check.
        client = SecurityUtilTest.appTrust();
        referer = "https://localhost:9043/index.html?" + server.getTokenQueryParam();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void servesFilesOfItsRootToTheTokenHolder() throws Exception {
        assertEquals("200 <html>app</html>", request("GET", "/index.html?" + server.getTokenQueryParam(), null));
        // Neither a token nor a Referer is sent, so access is refused before the file is looked
        // up.
        assertTrue(request("GET", "/index.html", null).startsWith("403 "));
        // With only the Referer, a missing file gets 404 rather than 403, which shows the Referer
        // alone passes the access check.
        assertTrue(request("GET", "/missing.html", null, "Referer", referer).startsWith("404 "));
        assertEquals("206 app<", request("GET", "/index.html?" + server.getTokenQueryParam(), null, "Range", "bytes=6-9"));
        // a downloaded file in the external cache opens in a viewer, through the app's provider
        // (whose roots FileProvider keeps per process: each test here has other app folders)
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Application app = RuntimeEnvironment.getApplication();
        File download = new File(app.getExternalCacheDir(), "doc.pdf");
        Files.write(download.toPath(), "%PDF".getBytes(UTF_8));
        // The request path is the file's absolute path; the server answers "ok :)" and starts a
        // viewer activity instead of streaming the bytes.
        assertEquals("200 ok :)", request("GET", download.getAbsolutePath(), null, "Referer", referer));
        assertEquals("content", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void proxiesToTheBackend() throws Exception {
        KeyStore store = SecurityUtilTest.foreignKeyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, SecurityUtilTest.PASSWORD);
        // Echoes the method, URI, query and body with status 201 and adds a Set-Cookie, so the
        // test can see both what the proxy forwards and what it drops.
        fi.iki.elonen.NanoHTTPD backend = new fi.iki.elonen.NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> files = new HashMap<>();
                try {
                    // NanoHTTPD stores the raw body of a POST under the key "postData", which the
                    // echo reads back.
                    session.parseBody(files);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                Response echo = newFixedLengthResponse(Response.Status.CREATED, "text/plain", session.getMethod() + " "
                        + session.getUri() + "?" + session.getQueryParameterString() + " " + files.get("postData"));
                echo.addHeader("Set-Cookie", "SID=1");
                return echo;
            }
        };
        // The backend presents the foreign self-signed certificate, which only the trust store
        // built below accepts.
        backend.makeSecure(fi.iki.elonen.NanoHTTPD.makeSSLSocketFactory(store, keys.getKeyManagers()), null);
        backend.start();
        // the run trusts the backend stand-in's certificate; no pinning (MDM restriction)
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, trust.getTrustManagers(), null);
        // Saved so the finally block can put back the process-wide default for the tests that
        // follow.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        SSLPinning.setMdmDisableCertPinning(true);
        try {
            // The path after /proxy/https/ names the target host and port; the echoed "POST
            // /sap/echo?a=1 hello" shows that the method, path, query and body all reach the
            // backend.
            String path = "/proxy/https/localhost:" + backend.getListeningPort() + "/sap/echo?a=1";
            assertEquals("201 POST /sap/echo?a=1 hello",
                    request("POST", path, "hello", "Referer", referer, "Content-Type", "text/plain"));
            // the backend's Content-Length and Set-Cookie are not passed on
            HttpsURLConnection proxied = open("GET", path, "Referer", referer);
            assertEquals(201, proxied.getResponseCode());
            assertNull(proxied.getHeaderField("Content-Length"));
            assertNull(proxied.getHeaderField("Set-Cookie"));
            backend.stop();
            // Once the backend is down, the proxy answers 502 instead of failing the connection.
            assertTrue(request("GET", path, null, "Referer", referer).startsWith("502 "));
        } finally {
            // Stopped again here, so the backend also goes down when an assertion fails before the
            // earlier stop.
            backend.stop();
            SSLPinning.setMdmDisableCertPinning(false);
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        // a UI file missing here is downloaded from the backend and served
        try (HttpsStandIn standIn = new HttpsStandIn()) {
            standIn.pages.put("static.example/sap/public/ap/ui/repository/SAP_UI/HTML5/lib.js?v=1", "var lib;".getBytes(UTF_8));
            server.setProxyBaseUrl("https://localhost:9043/proxy/https/static.example/sap/c4c");
            assertEquals("200 var lib;", request("GET", "/lib.js?v=1", null, "Referer", referer));
        }
        // a failed pinning settings request gives no setting (the default applies) and is asked again
        List<Boolean> settings = new ArrayList<>();
        CertPinningSettingChecker.getInstance().checkSetting("static.example", (host, setting) -> settings.add(setting));
        // Each callback runs asynchronously, so the count is awaited before the next request is
        // made.
        AppRun.await("first setting", 10, () -> settings.size() == 1);
        CertPinningSettingChecker.getInstance().checkSetting("static.example", (host, setting) -> settings.add(setting));
        AppRun.await("second setting", 10, () -> settings.size() == 2);
        // Both answers are null, which shows the failed first request was neither cached as a
        // setting nor left blocking the second one.
        assertEquals(Arrays.asList(null, null), settings);
    }

    @Test
    public void registeredPathIsAnsweredByItsHandler() throws Exception {
        server.registerPathHandler("api", session -> NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "text/plain", "api " + session.getUri()));
        assertEquals("200 api /api/items", request("GET", "/api/items", null, "Referer", referer));
        assertTrue(request("GET", "/api/items", null).startsWith("403 "));
    }

    /**
     * Opens an unsent connection to the server; headers are given as name/value pairs, so an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private HttpsURLConnection open(String method, String path, String... headers) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:9043" + path).openConnection();
        c.setSSLSocketFactory(client);
        // The hostname check accepts only "localhost", in any letter case.
        c.setHostnameVerifier((host, session) -> host.equalsIgnoreCase("localhost"));
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    /**
     * Returns "<code> <body>", reading the error stream for codes of 400 or more; when there is no
     * stream, the body is empty, giving for example "403 ".
     */
    private String request(String method, String path, String body, String... headers) throws IOException {
        HttpsURLConnection c = open(method, path, headers);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
    }
}
