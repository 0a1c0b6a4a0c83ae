package com.sap.byd.cod.preferenceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencePluginTest {
    private PreferencePlugin plugin;
    private PluginResult last;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PreferencePlugin();
        plugin.privateInitialize("PreferencePlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    private PluginResult exec(String action, String rawArgs) throws Exception {
        last = null;
        assertTrue(plugin.execute(action, rawArgs, new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                last = result;
            }
        }));
        return last;
    }

    @Test
    public void setGetContainsRemove() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("set", "[\"user\",\"anna\"]").getStatus());
        assertEquals("\"anna\"", exec("get", "[\"user\"]").getMessage());
        assertEquals("true", exec("contains", "[\"user\"]").getMessage());
        exec("remove", "[\"user\"]");
        assertEquals("false", exec("contains", "[\"user\"]").getMessage());
    }

    @Test
    public void missingKeyOrValueIsRefused() throws Exception {
        PluginResult r = exec("get", "[\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals("\"key is missing.\"", r.getMessage());
        r = exec("set", "[\"user\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals("\"value is missing.\"", r.getMessage());
    }
}
