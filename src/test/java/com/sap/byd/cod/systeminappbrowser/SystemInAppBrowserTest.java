/*
 * Checks the in-app browser plugin's open action for https, tel and the ms-outlook scheme. Each
 * case uses package-manager and telephony state set up through Robolectric's shadows. It also
 * checks whether a custom URI can be handled and how an empty action is refused. Every test starts
 * from a freshly launched activity.
 */
package com.sap.byd.cod.systeminappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Browser;
import android.webkit.WebView;
import android.support.customtabs.CustomTabsService;
import android.widget.ListView;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.R;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SystemInAppBrowserTest {
    private CordovaActivity activity;

    @Before
    public void setUp() {
        activity = AppRun.launch();
    }

    private String exec(String action, String rawArgs) {
        return AppRun.exec(activity, "SystemInAppBrowser", action, rawArgs);
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void httpsUrlOpensTheBrowserWithoutCustomTabs() {
        // No custom-tabs service can be bound, so open falls back to a VIEW intent.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        assertTrue(exec("open", "[\"https://www.example.com/a\"]").contains("',true,1,"));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("https://www.example.com/a", shown.getDataString());
        // The browser receives the caller's package through EXTRA_APPLICATION_ID.
        assertEquals(activity.getPackageName(), shown.getStringExtra(Browser.EXTRA_APPLICATION_ID));
    }

    @Test
    public void telAfterLongPressOffersDialAndText() throws Exception {
        ShadowPackageManager device = shadowOf(activity.getPackageManager());
        // A telephony device with one app that views both tel and sms links, so both dialling and
        // texting can be offered.
        device.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ComponentName phone = new ComponentName("com.example.phone", "com.example.phone.Main");
        device.addActivityIfNotPresent(phone);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        filter.addDataScheme("sms");
        device.addIntentFilterForActivity(phone, filter);

        // right after launch, the long press on the page's link, as Robolectric's WebView hands it to its listener
        WebView page = (WebView) AppRun.webView(activity).getView();
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        assertTrue(exec("open", "[\"tel:+4930123\"]").contains("',true,1,"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title shows the number without its tel: prefix.
        assertEquals("Contact +4930123", shadowOf(dialog).getTitle().toString());
        ListView options = dialog.findViewById(R.id.phone_options);
        // There are two choices, and position 1 is texting, which starts a VIEW of the same number
        // with the sms scheme.
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 1, 1);
        assertEquals("sms:+4930123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void outlookLinkOpensOutlookOnce() throws Exception {
        ShadowPackageManager device = shadowOf(activity.getPackageManager());
        // One app is registered both for the link's scheme and for sending HTML, so two different
        // intents would match it.
        ComponentName outlook = new ComponentName("com.microsoft.office.outlook", "com.microsoft.office.outlook.Compose");
        device.addActivityIfNotPresent(outlook);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("ms-outlook");
        device.addIntentFilterForActivity(outlook, view);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/html");
        device.addIntentFilterForActivity(outlook, send);

        assertTrue(exec("open", "[\"ms-outlook://compose?to=a@example.com\"]").contains("',true,1,"));
        // The link leads to a SEND, and the second check shows that nothing else was started, so
        // the app opens only once.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void canOpenCustomUri() {
        // the app's own redirect filter answers c4cex://sso
        assertTrue(exec("canOpenCustomUri", "[\"c4cex://sso?ret=1\"]").contains("',true,1,[\"true\"]"));
        // An unresolvable scheme still gets a success answer, with the string false.
        assertTrue(exec("canOpenCustomUri", "[\"nosuchapp://x\"]").contains("',true,1,[\"false\"]"));
    }

    @Test
    public void emptyActionIsRefused() {
        // An empty action name gets status 9 and a message, not the invalid-action status.
        assertTrue(exec("", "[]").contains("',false,9,[\"Action cannot be empty\"]"));
    }
}
