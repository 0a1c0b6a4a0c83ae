package com.sap.byd.cod.managedappconfiguration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagedAppConfigurationPluginTest {

    @Test
    public void getAnswersTheManagedValuesAndOtherActionsAreRefused() {
        CordovaActivity activity = AppRun.launch();
        Bundle managed = new Bundle();
        managed.putString("systemurl", "https://my.example.test");
        managed.putBoolean("classicSSO", true);
        managed.putString("unrelated", "left out");
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);

        String answer = AppRun.exec(activity, "ManagedAppConfigurationPlugin", "get", "[]");
        assertTrue(answer, answer.contains("',true,1,[{\"classicSSO\":true,\"systemurl\":\"https:\\/\\/my.example.test\"}]"));
        assertTrue(AppRun.exec(activity, "ManagedAppConfigurationPlugin", "set", "[]")
                .contains("',false,9,[\"Invalid action set\"]"));
    }
}
