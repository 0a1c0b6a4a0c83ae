/*
 * Drives the preference plugin through AppRun with raw JSON argument arrays and checks the answers
 * as strings. Each test gets a freshly launched activity. Success answers carry true and status 1,
 * and refusals carry false, status 9 and a message.
 */
package com.sap.byd.cod.preferenceplugin;

import static org.junit.Assert.assertTrue;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencePluginTest {
    private CordovaActivity activity;

    @Before
    public void setUp() {
        activity = AppRun.launch();
    }

    private String exec(String action, String rawArgs) {
        return AppRun.exec(activity, "PreferencePlugin", action, rawArgs);
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void setGetContainsRemove() {
        assertTrue(exec("set", "[\"user\",\"anna\"]").contains("',true,1,"));
        assertTrue(exec("get", "[\"user\"]").contains("[\"anna\"]"));
        assertTrue(exec("contains", "[\"user\"]").contains("[true]"));
        // remove's own answer is not checked; the contains that follows shows its effect.
        exec("remove", "[\"user\"]");
        assertTrue(exec("contains", "[\"user\"]").contains("[false]"));
    }

    @Test
    public void missingKeyOrValueIsRefused() {
        // An empty key string counts as missing. A set given only a key lacks its value and is
        // refused in the same way.
        assertTrue(exec("get", "[\"\"]").contains("',false,9,[\"key is missing.\"]"));
        assertTrue(exec("set", "[\"user\"]").contains("',false,9,[\"value is missing.\"]"));
    }
}
