/*
 * Checks that openFile copies a file and hands the copy to a PDF viewer through a content URI, and
 * that it answers numeric error codes otherwise. It also checks that without storage access the
 * plugin asks for permission and replays the pending openFile once access is granted. Setup fakes
 * one external volume, resets the plugin's static folder path and leaves all-files access at its
 * default. It then writes a small PDF into the app's private files.
 */
package com.sap.byd.cod.showfileplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.sap.cloud4custex.AppRun;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowFilePluginTest {
    private CordovaActivity activity;
    private File report;

    @Before
    public void setUp() throws Exception {
        // the device: one primary storage volume holding the public folders, no all-files access
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // a fresh process: the plugin's folder as its class initialiser sets it (an earlier test's
        // Aurora.onDestroy cleared it)
        ReflectionHelpers.setStaticField(ShowFilePlugin.class, "fileDirPath",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/c4cex");
        activity = AppRun.launch();
        // Leaves the manage-external-storage op at its default mode for this app's uid and
        // package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The source file lives in app-private storage. The viewer should receive a copy, which
        // assertViewerGotCopy checks by its content.
        report = new File(activity.getFilesDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4".getBytes());
    }

    private String openFile(String path) {
        // The path goes into the JSON array unescaped, so it must contain no quotes or
        // backslashes.
        return AppRun.exec(activity, "ShowFilePlugin", "openFile", "[\"" + path + "\"]");
    }

    private void assertViewerGotCopy() throws Exception {
        // Each call takes the next started activity off the queue, so a second call without a new
        // open finds nothing.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI must belong to the plugin's provider authority, and reading through it must give
        // back the original bytes.
        assertTrue(view.getDataString().startsWith("content://com.sap.byd.cod.showfileplugin/"));
        assertArrayEquals("%PDF-1.4".getBytes(), activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void openFileCopiesAndViewsOrAnswersErrorCodes() throws Exception {
        // Granting the runtime permissions first lets openFile go ahead without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);

        assertTrue(openFile(report.getPath()).contains("',true,1,"));
        assertViewerGotCopy();
        // A missing file answers code 1 and an extension with no known type answers code 3, both
        // with status 9.
        assertTrue(openFile(report.getParent() + "/gone.pdf").contains("',false,9,[1],"));
        assertTrue(openFile(report.getParent() + "/notes.unknownext").contains("',false,9,[3],"));
    }

    /** Answers the plugin's pending permission request as the system's permission screen does. */
    private void answerPermissionRequest(int result) {
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The request must name exactly the permissions in ShowFilePlugin.storge_permissions_33,
        // in the same order.
        assertArrayEquals(ShowFilePlugin.storge_permissions_33, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        AppRun.answerPermissionRequest(activity, asked, result);
    }

    @Test
    public void openFileAsksForStorageAccessThenReplays() throws Exception {
        // This file lies in the public downloads folder, outside the plugin's c4cex folder, and
        // must survive the app's end.
        File userFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "invoice.pdf");
        userFile.getParentFile().mkdirs();
        Files.write(userFile.toPath(), "%PDF-1.4".getBytes());
        // an action other than openFile is left unhandled; loading the plugin asks for access
        assertTrue(AppRun.exec(activity, "ShowFilePlugin", "show", "[]").contains("',false,7,"));
        // Denying the request leaves access missing, so the next openFile asks again.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // It is sent with the callback id replay so that its answer can be awaited after the
        // permission answer.
        AppRun.webView(activity).getPluginManager().exec("ShowFilePlugin", "openFile", "replay", "[\"" + report.getPath() + "\"]");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Granting access replays the pending openFile, which then copies the file and opens the
        // viewer.
        assertTrue(AppRun.awaitAnswer(activity, "replay").contains("',true,1,"));
        assertViewerGotCopy();
        assertNull(shadowOf(activity).getNextStartedActivity()); // replayed once, not once per permission
        AppRun.close(); // the app's copies go when it ends; the user's own downloads stay
        assertTrue(userFile.exists());
    }
}
