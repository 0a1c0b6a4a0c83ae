/*
 * Starts the NKService script runtime the way the app does, by sending it a START_CYDETO message
 * with options. It then drives the runtime's SQLCipher JavaScript plugin to open
 * SAP_LOGON_PROFILE, store a row naming LOGON_7, and open LOGON_7. Each test runs
 * DBProfilerService synchronously with explicit intents and checks the notifications it posts or
 * cancels and the files it writes to external storage. The default uncaught exception handler is
 * saved before each test and restored after it.
 */
package com.sap.cloud4custex.profiling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.NKService;
import com.sap.cloud4custex.nkapp.sqlcipherplugin.NKSQLCipherPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import net.zetetic.SQLCipherCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** DBProfilerService started by explicit intent once the runtime's script has opened the logon profile. */
@RunWith(RobolectricTestRunner.class)
public class DBProfilerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private Thread.UncaughtExceptionHandler uncaught;
    private ServiceController<NKService> runtime;
    private WebView webView;

    /** The runtime started as Aurora starts it; its script opens the logon profile and the logon database it names. */
    @Before
    public void startRuntimeWithLogonProfile() throws Exception {
        // Clearing the SQLCipher singleton makes each test open its databases as a newly started
        // process would.
        ReflectionHelpers.setStaticField(SQLCipherCommand.class, "instance", null); // a fresh process
        // Restored in stopRuntime, so any handler installed while the runtime runs does not carry
        // into later tests.
        uncaught = Thread.getDefaultUncaughtExceptionHandler();
        runtime = Robolectric.buildService(NKService.class).create();
        HashMap<String, Object> options = new HashMap<>();
        options.put("name", "brain");
        Message start = Message.obtain(null, NKService.START_CYDETO);
        start.getData().putSerializable("options", options);
        new Messenger(runtime.get().onBind(new Intent())).send(start);
        // The start message is handled on the main looper, so it must run before the WebView field
        // below exists.
        shadowOf(getMainLooper()).idle();
        // The WebView is read by reflection from the service's context field, since the plugin is
        // reached through its JavaScript interfaces.
        webView = ReflectionHelpers.getField(ReflectionHelpers.getField(runtime.get(), "context"), "webView");
        sql("1", "open", "{\"name\":\"SAP_LOGON_PROFILE\",\"password\":\"k\"}");
        // LOGON_7 is the database name stored in the profile table, which is then opened by the
        // next call.
        sql("2", "executeSqlBatch", "{\"dbargs\":{\"dbname\":\"SAP_LOGON_PROFILE\"},\"executes\":["
                + "{\"sql\":\"CREATE TABLE SAP_LOGON_PROFILE_V1 (DBName TEXT)\",\"qid\":\"q1\",\"params\":[]},"
                + "{\"sql\":\"INSERT INTO SAP_LOGON_PROFILE_V1 VALUES (?)\",\"qid\":\"q2\",\"params\":[\"LOGON_7\"]}]}");
        sql("3", "open", "{\"name\":\"LOGON_7\",\"password\":\"k\"}");
    }

    @After
    public void stopRuntime() {
        runtime.destroy();
        Thread.setDefaultUncaughtExceptionHandler(uncaught);
    }

    /**
     * Sends one plugin call as the script would, as a JSON array of [id, plugin, action, [args]],
     * and waits up to 10 s for the callback with that id and status 1. Only the last evaluated
     * script is checked, so each call must finish before the next starts, which the wait ensures.
     */
    private void sql(String id, String action, String args) throws Exception {
        NKSQLCipherPlugin plugin = (NKSQLCipherPlugin) shadowOf(webView).getJavascriptInterface("io.cydeto.platform.nkSqlCipherPlugin");
        plugin.execute(id, "[\"" + id + "\",\"nkSqlCipherPlugin\",\"" + action + "\",[" + args + "]]", "NKScripting.sqlCipherCallback");
        AppRun.await("script answer", 10, () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
                .startsWith("javascript:NKScripting.sqlCipherCallback('" + id + "',{\"status\":1"));
    }

    private void run(Intent intent) {
        // Runs the service for exactly one intent: create, handle and destroy, all on the calling
        // thread.
        Robolectric.buildIntentService(DBProfilerService.class, intent).create().handleIntent().destroy();
    }

    private String title(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void profileStartPostsTheNotificationAndStopCancelsIt() throws Exception {
        Intent profile = new Intent(app, DBProfilerService.class).setAction("profile");
        // The explicit intent must resolve through the manifest, as it would when started from
        // outside the test.
        assertNotNull(app.getPackageManager().resolveService(profile, 0));
        // The start extra turns profiling on; the notification it posts uses id 0x01000001.
        run(new Intent(profile).putExtra("start", true));
        AppRun.await("notification posted", 10, () -> shadowOf(notifications).getNotification(0x01000001) != null);
        assertEquals("SQLCipher Profiling is enabled", title(0x01000001));
        // on the app's channel, which exists
        assertEquals(NKService.CHANNEL_ID, shadowOf(notifications).getNotification(0x01000001).getChannelId());
        assertNotNull(notifications.getNotificationChannel(NKService.CHANNEL_ID));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cipher_profile").isDirectory());

        // The same action without the start extra turns profiling off and cancels that
        // notification.
        run(profile);
        AppRun.await("notification cancelled", 10, () -> shadowOf(notifications).getNotification(0x01000001) == null);
    }

    @Test
    public void dbCopyExportsTheDatabasesFolderAndPostsItsNotification() throws Exception {
        run(new Intent(app, DBProfilerService.class).setAction("db").putExtra("copy", true));
        File exported = new File(Environment.getExternalStorageDirectory(), "c4c_exported_db");
        for (String name : new String[]{"SAP_LOGON_PROFILE", "LOGON_7"}) {
            // Each exported file must be byte-for-byte equal to the database that the setup
            // created.
            assertArrayEquals(name, Files.readAllBytes(app.getDatabasePath(name).toPath()),
                    Files.readAllBytes(new File(exported, name).toPath()));
        }
        assertEquals("C4C Databases has been exported", title(0x01000002));
        assertEquals(NKService.CHANNEL_ID, shadowOf(notifications).getNotification(0x01000002).getChannelId());
    }
}
