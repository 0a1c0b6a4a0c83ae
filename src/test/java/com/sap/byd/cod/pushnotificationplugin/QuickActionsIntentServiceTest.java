/*
 * Runs the push notification's approve quick action against a local HTTPS server that plays both
 * the OData service and the token service, then compares the requests it recorded. Setup generates
 * a key pair with keytool, serves TLS with it and makes HttpsURLConnection trust it process-wide.
 * It then writes the stale access token, the refresh token and both base URLs into secure storage,
 * encrypted the way the app stores them. Each approve starts the service and waits until it stops
 * itself, so the request list is complete when compared. Two flags decide whether the server
 * accepts the refresh or the refreshed token.
 */
package com.sap.byd.cod.pushnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;

import com.crypho.plugins.AES;
import com.crypho.plugins.RSA;
import com.crypho.plugins.SharedPreferencesHandler;
import com.sap.cloud4custex.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsIntentServiceTest {
    /**
     * The payload's task id "T 7" arrives form-encoded as T+7 inside quotes. The tests append the
     * bearer token, because the recorded entry ends with the Authorization header.
     */
    private static final String APPROVE = "POST /sap/c4c/odata/v1/c4codataapi/ApproveTask?ObjectID='T+7' Bearer ";
    /**
     * The refresh sends no Authorization header, so its entry ends in null. The handler treats
     * only an exact match as a refresh.
     */
    private static final String REFRESH = "GET /auth/oauth_token?token=refresh%2B1 null"; // the token, URL-encoded

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server's thread adds entries while the test thread reads and clears them, hence the
     * synchronized list.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * refreshAccepted picks 200 or 401 for the refresh call, and freshAccepted decides whether
     * bearer fresh-token is accepted. Both are volatile because the test thread sets them and the
     * server thread reads them.
     */
    private volatile boolean refreshAccepted = true;
    private volatile boolean freshAccepted = true;
    private HttpsServer backend;
    /**
     * Kept so stopBackend can restore the process-wide default for later tests.
     */
    private SSLSocketFactory defaultFactory;
    private Application app;

    /** The C4C backend and its token service, on this machine, over TLS with a certificate the run trusts. */
    @Before
    public void startBackend() throws Exception {
        File keys = new File(tmp.getRoot(), "backend.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret")
                .inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        // The one store serves as the server's key material and as the client's trust anchors, so
        // connections made with this context trust the self-signed certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        backend = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(tls));
        backend.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + auth;
            seen.add(request);
            boolean refresh = request.equals(REFRESH);
            // A refresh gets 200 or 401 according to refreshAccepted. Any other request gets 200
            // only when freshAccepted is set and the bearer is fresh-token. For example, the first
            // approve with stale-token always gets 401.
            int status = refresh ? (refreshAccepted ? 200 : 401) : freshAccepted && "Bearer fresh-token".equals(auth) ? 200 : 401;
            // Only a successful refresh returns the new token; every other answer has an empty
            // JSON object as its body.
            byte[] body = (refresh && status == 200 ? "{\"oauth_token\":\"fresh-token\"}" : "{}").getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This is process-wide, so the service's HttpsURLConnections also use this factory and
        // trust the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        app = RuntimeEnvironment.getApplication();
        String base = "https://localhost:" + backend.getAddress().getPort();
        // The token service sits under /auth on the same server, which matches the path in
        // REFRESH.
        storeSecure("_SS_oAuthToken", "stale-token");
        storeSecure("_SS_refreshToken", "refresh+1");
        storeSecure("_SS_serviceURL", base + "/auth");
        storeSecure("_SS_c4cSystemUrl", base);
    }

    @After
    public void stopBackend() {
        backend.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** As the app's secure storage keeps its values: the AES key wrapped with the service's RSA key. */
    private void storeSecure(String key, String value) throws Exception {
        // The service id names the RSA key used to wrap the AES key. With _SS appended, it also
        // names the preferences file the entry goes into.
        String serviceId = app.getPackageName() + ".[oauthservice]";
        JSONObject stored = AES.encrypt(value.getBytes(), "[oauthservice]".getBytes());
        byte[] aesKey = Base64.decode(stored.getString("key"), Base64.DEFAULT);
        stored.put("key", Base64.encodeToString(RSA.encrypt(aesKey, serviceId), Base64.DEFAULT));
        new SharedPreferencesHandler(serviceId + "_SS", app).store(key, stored.toString());
    }

    /** The push notification's approve action: its notification is up, the action starts the service. */
    private void approve() throws InterruptedException {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Id 7 matches notId below. The service must cancel this notification, which is checked at
        // the end.
        notifications.notify(7, new Notification.Builder(app, "push").setSmallIcon(R.drawable.icon).build());
        Intent intent = new Intent(app, QuickActionsIntentService.class)
                .putExtra("notId", 7)
                .putExtra("payload", "{\"additionalData\":{\"APPRV\":{\"tt\":\"TASK\",\"tnid\":\"T 7\",\"bnid\":\"B7\"}}}")
                .putExtra("servicePath", "sap/c4c/odata/v1/c4codataapi")
                .putExtra("serviceUrlEndpoint", "ApproveTask")
                .putExtra("serviceUrlParameterName", "ObjectID");
        // Fails unless the manifest declares the service, since a notification action could not
        // start it otherwise.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<QuickActionsIntentService> service =
                Robolectric.buildService(QuickActionsIntentService.class, intent).create().startCommand(0, 1);
        // The service works off the test thread. The loop polls up to 1000 times every 10 ms,
        // about ten seconds, for stopSelf, and on timeout it falls through to the checks.
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void approvalRefreshesTheTokenOn401AndKeepsIt() throws Exception {
        approve();
        // The stale token gets 401, which leads to exactly one refresh and then a retry with the
        // new token that succeeds.
        assertEquals(List.of(APPROVE + "stale-token", REFRESH, APPROVE + "fresh-token"), seen);
        seen.clear();
        // The refreshed token was written back to storage, so the next approve uses it straight
        // away and needs no refresh.
        approve();
        assertEquals(List.of(APPROVE + "fresh-token"), seen);
    }

    @Test
    public void refusedRefreshEndsWithoutRetry() throws Exception {
        refreshAccepted = false;
        approve();
        // With the refresh refused, there is no retry of the approve.
        assertEquals(List.of(APPROVE + "stale-token", REFRESH), seen);
        // the refreshed token refused as well: one refresh and retry, no more
        refreshAccepted = true;
        // Now the refresh succeeds but fresh-token is refused, so the retry also gets 401.
        freshAccepted = false;
        seen.clear();
        approve();
        assertEquals(List.of(APPROVE + "stale-token", REFRESH, APPROVE + "fresh-token"), seen);
    }
}
