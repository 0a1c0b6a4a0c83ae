package com.sap.byd.cod.securecookiejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureCookieJarTest {
    private static final String URL = "[\"https://my.example.test/sap\"";

    @Test
    public void setGetAndNoCookieOrUrlErrors() {
        CordovaActivity activity = AppRun.launch();
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "getCookies", URL + "]")
                .contains("',false,9,[\"No cookies were present in the cookie jar\"]"));

        assertTrue(AppRun.exec(activity, "SecureCookieJar", "setCookies", URL + ",[{\"SID\":\"abc\"}]]")
                .contains("',true,1,[\"set\"]"));
        assertEquals("SID=abc", CookieManager.getInstance().getCookie("https://my.example.test/sap"));
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "getCookies", URL + "]")
                .contains("',true,1,[[{\"SID\":\"abc\"}]]"));
        // deleting sets a null cookie: Robolectric's cookie store throws on null, so only the refusal
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "deleteCookies", "[]")
                .contains("',false,9,[\"URL parameter is missing\"]"));
    }
}
