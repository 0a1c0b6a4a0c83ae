package com.sap.byd.cod.ssoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sap.cloud4custex.AppRun;

import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSOPluginTest {
    private static final String LOGIN = "https://idp.example.com/saml2/sso?redirect=c4cex%3A%2F%2Fsso";
    private CordovaActivity activity;

    @Before
    public void setUp() {
        activity = AppRun.launch();
    }

    /** Opens the login page; returns the callback id and the intent the page was shown with. */
    private Object[] openBrowser() throws InterruptedException {
        // send returns the callback id without waiting, because the answer only comes after the
        // redirect.
        String id = AppRun.send(activity, "SSOPlugin", "openBrowser", "[\"" + LOGIN + "\"]");
        // Idles the main looper and polls up to 500 times every 10 ms. peek leaves the intent
        // queued for later getNextStartedActivity calls.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent shown = shadowOf(activity).peekNextStartedActivity();
            if (shown != null) {
                assertEquals(LOGIN, shown.getDataString());
                return new Object[] {id, shown};
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no page opened");
    }

    /** The browser's redirect back into the app. */
    private String redirect(String id, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect must resolve to the main activity in single-task mode, so it reaches the
        // running instance through onNewIntent and no new activity is started.
        ActivityInfo target = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals("com.sap.cloud4custex.Aurora", target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        return AppRun.awaitAnswer(activity, id);
    }

    private void noCustomTabs() {
        // Binding for the custom-tabs action then fails, so the plugin opens the page with a plain
        // VIEW intent.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void tokenFromACustomTab() throws Exception {
        // Only the binder of this service matters. It accepts warmup, new sessions and preloads,
        // which is enough for the plugin to create a session.
        CustomTabsService browser = new CustomTabsService() {
            protected boolean warmup(long flags) {
                return true;
            }

            protected boolean newSession(CustomTabsSessionToken token) {
                return true;
            }

            protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri url, Bundle extras, List<Bundle> others) {
                return true;
            }

            protected Bundle extraCommand(String command, Bundle args) {
                return null;
            }

            protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) {
                return true;
            }

            protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
                return false;
            }

            protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
                return 0;
            }

            protected boolean validateRelationship(CustomTabsSessionToken t, int relation, Uri origin, Bundle b) {
                return false;
            }
        };
        // Binding to the package in SSOPlugin.CUSTOM_TAB_PACKAGE_NAME now returns this service's
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(SSOPlugin.CUSTOM_TAB_PACKAGE_NAME, "Tabs"), browser.onBind(null));
        Object[] opened = openBrowser();
        // The session extra shows that the page was opened as a custom tab.
        assertTrue(((Intent) opened[1]).hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The value of ret, T0KEN, is the answer's single argument.
        assertTrue(redirect((String) opened[0], "c4cex://sso?ret=T0KEN").contains("',true,1,[\"T0KEN\"],false"));
    }

    @Test
    public void logoffFromTheBrowser() throws Exception {
        noCustomTabs();
        Object[] opened = openBrowser();
        assertEquals(Intent.ACTION_VIEW, ((Intent) opened[1]).getAction());
        // logoff=true answers the string true instead of a token.
        assertTrue(redirect((String) opened[0], "c4cex://sso?logoff=true").contains("',true,1,[\"true\"],false"));
    }

    @Test
    public void browserClosedWithoutTokenIsCancelled() throws Exception {
        noCustomTabs();
        // an earlier login got its token
        Object[] earlier = openBrowser();
        // The earlier page intent is taken off the queue on the next line, so the second
        // openBrowser peeks at its own page.
        redirect((String) earlier[0], "c4cex://sso?ret=T0KEN");
        shadowOf(activity).getNextStartedActivity();
        Object[] opened = openBrowser();
        // The browser activity returns RESULT_CANCELED with no data, as when it is closed without
        // a redirect.
        shadowOf(activity).receiveResult((Intent) opened[1], Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.awaitAnswer(activity, (String) opened[0]).contains("',false,9,[{\"isCancelled\":true}]"));
    }
}
