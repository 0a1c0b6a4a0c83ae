package com.sap.byd.cod.systemplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {

    @Test
    public void wifiSettingsKeepDataClearAppDataWipesItTokenStays() {
        CordovaActivity activity = AppRun.launch();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        assertTrue(AppRun.exec(activity, "SystemPlugin", "showWIFISettings", "[]").contains("',true,1,"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(shadowOf(am).isApplicationUserDataCleared());

        assertTrue(AppRun.exec(activity, "SystemPlugin", "clearAppData", "[]").contains("',true,1,[\"true\"]"));
        assertTrue(shadowOf(am).isApplicationUserDataCleared());

        assertTrue(AppRun.exec(activity, "SystemPlugin", "getToken", "[]").contains("',true,1,[\"" + SystemPlugin.GUT + "\"]"));
    }
}
