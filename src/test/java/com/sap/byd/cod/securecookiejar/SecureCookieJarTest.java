/*
 * Checks the cookie jar plugin's get, set and delete for one URL, with the answers read as
 * strings. It first shows that an empty jar is an error, then sets cookies and reads them back. It
 * then deletes them, looks at what the WebView's CookieManager still holds, and shows that a
 * missing URL is refused.
 */
package com.sap.byd.cod.securecookiejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureCookieJarTest {
    /**
     * This only opens the JSON argument array. Each call either closes it or appends the cookie
     * list and then closes it.
     */
    private static final String URL = "[\"https://my.example.test/sap\"";

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void setGetAndNoCookieOrUrlErrors() {
        CordovaActivity activity = AppRun.launch();
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "getCookies", URL + "]")
                .contains("',false,9,[\"No cookies were present in the cookie jar\"]"));

        // Cookies are passed as an array of objects, and one object may hold several name/value
        // pairs.
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "setCookies", URL + ",[{\"SID\":\"abc\",\"LANG\":\"en\"},{\"KEY\":\"a2V5==\"}]]")
                .contains("',true,1,[\"set\"]"));
        String cookies = AppRun.exec(activity, "SecureCookieJar", "getCookies", URL + "]");
        // The answer is an array of single-pair objects. Only their presence is checked, not their
        // order.
        assertTrue(cookies, cookies.contains("',true,1,[["));
        for (String cookie : new String[] {"{\"SID\":\"abc\"}", "{\"LANG\":\"en\"}", "{\"KEY\":\"a2V5==\"}"}) {
            assertTrue(cookies, cookies.contains(cookie));
        }

        assertTrue(AppRun.exec(activity, "SecureCookieJar", "deleteCookies", URL + "]").contains("',true,1,[\"deleted\"]"));
        String left = CookieManager.getInstance().getCookie("https://my.example.test/sap");
        // After deleting, the manager may still list names with empty values. The pattern accepts
        // only such name= entries, or no cookie string at all.
        assertTrue(left, left == null || left.matches("(\\s*\\w+=(;|$))*"));
        // With no URL argument, deleteCookies fails with status 9.
        assertTrue(AppRun.exec(activity, "SecureCookieJar", "deleteCookies", "[]")
                .contains("',false,9,[\"URL parameter is missing\"]"));
    }
}
