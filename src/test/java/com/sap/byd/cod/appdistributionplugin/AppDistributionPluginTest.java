package com.sap.byd.cod.appdistributionplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppDistributionPluginTest {
    private static final String EULA_URI = "content://com.sap.cloud4custex.fileprovider/eula/Eula.pdf";
    private CordovaActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        activity = AppRun.launch();
        packages = shadowOf(activity.getPackageManager());
    }

    private String exec(String action) {
        return AppRun.exec(activity, "AppDistributionPlugin", action, "[]");
    }

    @Test
    public void storeNameByInstallerAndStorePage() {
        assertTrue(exec("getStoreName").contains("[\"Google Play Store\"]"));
        activity.getPackageManager().setInstallerPackageName("com.sap.cloud4custex", "com.amazon.venezia");
        assertTrue(exec("getStoreName").contains("[\"Amazon Appstore\"]"));
        activity.getPackageManager().setInstallerPackageName("com.sap.cloud4custex", "com.example.otherstore");
        assertTrue(exec("getStoreName").contains("[\"App Store\"]"));

        assertTrue(exec("showAppInStore").contains("',true,1,"));
        assertEquals("https://play.google.com/store/apps/details?id=com.sap.cloud4custex",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eulaGoesToThePdfViewerOrAChooser() throws Exception {
        assertTrue(exec("openEulaFile").contains("',true,1,"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent any = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(EULA_URI, any.getDataString());
        assertEquals("application/octet-stream", any.getType());
        byte[] head = new byte[5];
        activity.getContentResolver().openInputStream(any.getData()).read(head);
        assertEquals("%PDF-", new String(head));

        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        packages.addIntentFilterForActivity(viewer, pdf);
        exec("openEulaFile");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(EULA_URI, view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
