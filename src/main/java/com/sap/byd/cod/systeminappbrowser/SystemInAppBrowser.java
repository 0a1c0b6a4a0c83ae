/*
 * Handles the "open" and "canOpenCustomUri" calls from JavaScript by turning a URL into an Android
 * intent. open sends http URLs, except those matched by isHttpUrlWhitelistedForOpenUrl, to a
 * custom tab, or to a VIEW intent if the tab service cannot be bound. It sends tel: URLs to the
 * dialer, or to a dial-or-text chooser when the WebView was long-pressed just before, and rewrites
 * maps: URLs to geo:. ms-outlook: URLs go to a mail app's send activity, and everything else, plus
 * most fallbacks, goes to an ACTION_VIEW intent that is started only if some activity resolves it.
 * The longClicked flag is set by a listener installed in pluginInitialize and consumed by the next
 * open.
 */
package com.sap.byd.cod.systeminappbrowser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.cloud4custex.R;
import com.sap.cloud4custex.logger.ExLOG;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SystemInAppBrowser extends CordovaPlugin {

    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    private static final String ACTION_OPEN = "open";
    private static final String ACTION_CAN_OPEN_CUSTOM_URI = "canOpenCustomUri";

    /**
     * Bound lazily by handleExternal and cleared in onDestroy.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsServiceConnection connection;
    /**
     * Set by the WebView long-click listener and read and reset by open, so a long press affects
     * only the next open call.
     */
    boolean longClicked = false;
    public static final String WHATSAPP = "com.whatsapp";

    /**
     * The session callback only defers to the superclass, so navigation events cause no action
     * here.
     */
    private CustomTabsSession getSession(CustomTabsClient mCustomTabsClient) {
        return mCustomTabsClient.newSession(new CustomTabsCallback() {

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                super.onNavigationEvent(navigationEvent, extras);
            }
        });

    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // The long-press listener is installed only when the Cordova view is an Android WebView;
        // otherwise tel: URLs always go straight to the dialer.
        if (webView.getView() != null && webView.getView() instanceof WebView) {
            WebView currentWebView = (WebView) webView.getView();
            currentWebView.setLongClickable(true);
            currentWebView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long click unconsumed, so the WebView's own
                    // handling still runs.
                    longClicked = true;
                    return false;
                }
            });
        }
    }

    /**
     * Executes the request.
     * 
     * @param action
     *            String with the action to execute.
     * @param data
     *            JSONArray with the argument list.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return True when the action was valid, false otherwise.
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext)
            throws JSONException {

        // An empty action is answered with an error but reported as handled by returning true.
        if (TextUtils.isEmpty(action)) {
            callbackContext.error("Action cannot be empty");
            return true;
        }

        if (action.equals(ACTION_OPEN)) {
            return open(data, callbackContext);
        } else if (action.equals(ACTION_CAN_OPEN_CUSTOM_URI)) {
            return canOpenCustomUri(data, callbackContext);
        }

        return false;
    }

    /**
     * Checks if the custom uri can be opened.
     * 
     * @param data
     *            JSON array containing the custom uri to be checked.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return True when the uri could be parsed, false otherwise.
     */
    private boolean canOpenCustomUri(final JSONArray data, final CallbackContext callbackContext) {

        Uri uri;
        try {
            uri = parseUri(data);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            return false;
        }

        // The success value is the string "true" or "false", true when at least one activity
        // resolves a VIEW intent for the URI.
        callbackContext.success(String.valueOf(isGoodIntent(new Intent(Intent.ACTION_VIEW, uri))));
        return true;
    }

    /**
     * Parses the Uri from the json.
     * 
     * @param data
     *            JSON array containing the Uri
     * @return Uri parsed from the json array
     * @throws JSONException
     *             When the data cannot be parsed into a Uri.
     */
    private Uri parseUri(final JSONArray data) throws JSONException {
        Uri uri;
        try {
            // Uri.parse does no validation, so only a problem reading the first array element
            // fails here.
            uri = Uri.parse(data.getString(0));
        } catch (JSONException e) {
            ExLOG.e("SystemInAppBrowser:parseUri", "Unable to parse url parameter from json " + e);
            // Rethrown with a fixed message, which the callers pass on to callbackContext.error.
            throw new JSONException("Unable to parse url parameter from json");
        }
        return uri;
    }

    private boolean open(final JSONArray data, final CallbackContext callbackContext) {

        Uri uri;
        try {
            uri = parseUri(data);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            return false;
        }

        // Copied and cleared before any branch, so a stale long press never carries over to a
        // later call.
        boolean longClicked = this.longClicked;
        this.longClicked = false;
        boolean processed;
        String url = uri.toString();

        if (url.toLowerCase().startsWith("http") && !isHttpUrlWhitelistedForOpenUrl(url.toLowerCase())) {

            // There is special handling  for maps urls hosted in http url format as native app should be launched in that case.
            // So check the false condition here.
            processed = handleExternal(uri);
            // handleExternal also returns true when the launch waits for the service connection,
            // so success is sent before the tab appears.
            if (processed) {
                callbackContext.success();
                return true;
            }
        } else {
            if (url.toLowerCase().startsWith("tel:")) {
                if (longClicked) {
                    processed = handlePhoneOptions(url.toLowerCase());
                    if (processed) {
                        callbackContext.success();
                        return true;
                    }
                } else {
                    processed = handleTelephonyURI(uri);
                    if (processed) {
                        callbackContext.success();
                        return true;
                    }
                }

            } else if (url.toLowerCase().startsWith("maps:")) {
                uri = Uri.parse(url.toLowerCase().replace("maps://open?", "geo:0,0?"));
            } else if (url.toLowerCase().startsWith("ms-outlook:")) {
                processed = handleMailwithOutlook(uri);
                if (processed) {
                    callbackContext.success();
                    return true;
                }
                // not opened in Outlook: try to open the custom uri.
            }

            // Reached for tel: URLs whose handler failed, for rewritten maps: URLs, for
            // ms-outlook: URLs that no mail activity took, and for every other scheme.
            processed = handleCustomScheme(uri);
            if (processed) {
                callbackContext.success();
                return true;
            }
        }

        callbackContext.error("Unable to open specified url: " + url.toLowerCase());
        // error or unable to launch url properly
        return false;
    }

    /**
     * Starts the intent only when an activity resolves it, so an unhandled scheme returns false
     * instead of throwing.
     */
    private boolean handleCustomScheme(Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (isGoodIntent(intent)) {
            this.cordova.getActivity().startActivity(intent);
            return true;
        }

        return false;
    }

    private boolean handleMailwithOutlook(Uri uri) {

        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (isGoodIntent(intent)) {
            Intent msIntent = new Intent(Intent.ACTION_SEND);
            msIntent.setType("text/html");

            String packageName = "";
            String activityName = null;

            List<ResolveInfo> shareActivities = this.cordova.getActivity().getPackageManager()
                    .queryIntentActivities(msIntent, 0);
            // Entries from that package with an empty activity name are skipped, and the loop
            // stops at the first named one.
            for (ResolveInfo info : shareActivities) {
                packageName = info.activityInfo.packageName;
                if (packageName.equals("com.microsoft.office.outlook")) {

                    activityName = info.activityInfo.name;
                    if (activityName == null || activityName.isEmpty()) {
                        continue;
                    } else {
                        break;
                    }
                }
            }

            String extraMail = uri.toString().replace("ms-outlook://compose?to=", "");

            msIntent.setClassName("com.microsoft.office.outlook", activityName);
            msIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { extraMail });
            msIntent.setData(Uri.parse(extraMail));
            this.cordova.getActivity().startActivity(msIntent);
            result = true;
        }

        return result;
    }

    /**
     * True when the package manager lists at least one activity for the intent, queried with no
     * flags.
     */
    private boolean isGoodIntent(Intent intent) {

        List<ResolveInfo> shareActivities = this.cordova.getActivity().getPackageManager()
                .queryIntentActivities(intent, 0);
        int resolveCount = shareActivities.size();
        return resolveCount > 0;
    }

    /**
     * Mirrors the custom-tab binding in the SSO plugin. It returns false only when the fallback
     * VIEW intent finds no activity; file: URIs get a MIME type from Cordova's resource API.
     */
    private boolean handleExternal(final Uri uri) {

        if (customTabsClient == null) {
            connection = new CustomTabsServiceConnection() {

                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {

                    customTabsClient = client;
                    customTabsClient.warmup(0);
                    launchTab(uri);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ExLOG.d("SystemInAppBrowser:handleExternal", "Service Disconnected");
                }
            };
            if (CustomTabsClient.bindCustomTabsService(cordova.getActivity(), CUSTOM_TAB_PACKAGE_NAME, connection)) {
                // connected
            } else {
                ExLOG.d("SystemInAppBrowser:handleExternal",
                        "Unable to bind to chrome custom tabs service. Firing Intent.VIEW");

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // file: URLs are passed along with their MIME type
                    if ("file".equals(uri.getScheme())) {
                        intent.setDataAndType(uri, webView.getResourceApi().getMimeType(uri));
                    } else {
                        intent.setData(uri);
                    }

                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.getActivity().getPackageName());
                    this.cordova.getActivity().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    ExLOG.d("SystemInAppBrowser:handleExternal", "InAppBrowser: Error loading url "
                            + uri.toString() + ":" + e.toString());
                    return false;
                }
            }
        } else {
            launchTab(uri);
        }

        return true;
    }

    private void launchTab(Uri uri) {
        CustomTabsSession session = getSession(customTabsClient);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                .setStartAnimations(this.cordova.getActivity(), android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                .build();

        Intent intent = customTabsIntent.intent;
        intent.setData(uri);
        // setFlags replaces the builder's flags with FLAG_ACTIVITY_NEW_DOCUMENT, so the tab opens
        // as its own document.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        this.cordova.getActivity().startActivity(intent);

    }

    private boolean handleTelephonyURI(Uri uri) {
        ExLOG.d("SystemInAppBrowser:handleTelephonyUri", "loading in dialer");
        // ACTION_DIAL shows the number in the dialer without placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);
        if (isGoodIntent(intent)) {
            this.cordova.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Strips a leading "tel:" and then "sms:", so "tel:+123" becomes "+123". Dial and text options
     * are built only on telephony devices, each only when its intent resolves. Two options show a
     * chooser dialog, one is launched directly, and none returns false so open falls back to
     * handleCustomScheme.
     */
    private boolean handlePhoneOptions(String numberstr) {

        ExLOG.d("SystemInAppBrowser:handlePhone", "loading in dialer");
        if (numberstr.startsWith("tel:")) {
            numberstr = numberstr.replaceFirst("tel:", "");
        }

        if (numberstr.startsWith("sms:")) {
            numberstr = numberstr.replaceFirst("sms:", "");
        }

        final String number = numberstr;
        ArrayList<Option> options = new ArrayList<Option>(0);
        if (canDial()) {
            Intent dialIntent = buildDialIntent(number);
            String dialLabel = getText("systeminappbrowser_plugin_dial");
            if (!(dialIntent == null || dialLabel == null)) {
                Option dial = new Option();
                dial.icon = cordova.getActivity().getResources()
                        .getDrawable(R.drawable.ic_blue_outlined_phone_enable);
                dial.label = dialLabel;
                dial.intent = dialIntent;
                options.add(dial);
            }

            Intent smsIntent = buildTextIntent(number);
            String textLabel = getText("systeminappbrowser_plugin_text");
            if (!(smsIntent == null || textLabel == null)) {
                Option text = new Option();
                text.icon = cordova.getActivity().getResources()
                        .getDrawable(R.drawable.ic_blue_outlined_message_enable);
                text.label = textLabel;
                text.intent = smsIntent;
                options.add(text);
            }

        }

        if (options.size() > 1) {
            int title = cordova.getActivity().getResources()
                    .getIdentifier("systeminappbrowser_plugin_options", "string",
                            cordova.getActivity().getPackageName());

            // The title resource is formatted with the number as its argument.
            String optionsStr = cordova.getActivity().getString(title, number);
            phoneOptions(number, optionsStr, options);
        }

        if (options.size() == 1) {

            Intent intent = options.get(0).intent;
            if (intent != null) {
                this.cordova.getActivity().startActivity(intent);
            }
        }

        // True also when only the dialog was posted, before the user picks anything.
        return !options.isEmpty();

    }

    /**
     * Looks up a string resource by name at runtime; getIdentifier returns 0 for an unknown name,
     * and getString(0) then throws Resources.NotFoundException.
     */
    private String getText(String key) {
        int id = cordova.getActivity().getResources()
                .getIdentifier(key, "string", cordova.getActivity().getPackageName());
        return cordova.getActivity().getString(id);
    }

    /**
     * True when the package manager knows the package; any exception from the lookup counts as not
     * installed.
     */
    private boolean hasApp(String packageName) {
        PackageManager pm = cordova.getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean canDial() {
        return cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The dialog is built later on the UI thread; the list is copied so the adapter does not share
     * the caller's list.
     */
    public synchronized void phoneOptions(final String number, final String title, final List<Option> options) {

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(),
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                final LayoutInflater inflater = cordova.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.systeminapp_phone_options, null);
                builder.setView(view);
                builder.setTitle(title);
                final ArrayList<Option> opts = new ArrayList<Option>(options);

                ListView list = view.findViewById(R.id.phone_options);
                OptionAdapter adapter = new OptionAdapter(opts);
                list.setAdapter(adapter);

                final AlertDialog dialog = builder.create();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Object value = parent.getItemAtPosition(position);
                        if (value !=null && value instanceof Option) {
                            Option chosenValue = (Option) value;
                            if (chosenValue.intent != null) {
                                cordova.getActivity().startActivity(chosenValue.intent);
                            }

                        }
                        // The dialog is dismissed after any click, even when the chosen option has
                        // no intent.
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        };

        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Adds "tel:" when missing, so "+123" becomes "tel:+123"; returns null when no activity can
     * view it.
     */
    private Intent buildDialIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!number.startsWith("tel:")) {
            number = String.format("tel:%s", number);
        }
        intent.setData(Uri.parse(number));
        if (!isGoodIntent(intent)) {
            return null;
        }
        return intent;
    }

    /**
     * Same as buildDialIntent with the "sms:" prefix, so "+123" becomes "sms:+123".
     */
    private Intent buildTextIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!number.startsWith("sms:")) {
            number = String.format("sms:%s", number);
        }
        intent.setData(Uri.parse(number));
        if (!isGoodIntent(intent)) {
            return null;
        }
        return intent;
    }

    /**
     * Prefixes the number with the web link base when missing and restricts the intent to the
     * WHATSAPP package, so null means that package has no matching activity.
     */
    private Intent buildWhatsAppIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!number.startsWith("https://wa.me/")) {
            number = String.format("https://wa.me/%s", number);
        }
        intent.setData(Uri.parse(number));
        intent.setPackage(WHATSAPP);
        if (!isGoodIntent(intent)) {
            return null;
        }
        return intent;
    }

    /**
     * Substring match anywhere in the lower-cased URL, query string included.
     */
    private boolean isHttpUrlWhitelistedForOpenUrl(String url) {
        if (url.contains("maps.google.com") || url.contains("google.com/maps")) {
            return true;
        }

        return false;
    }

    /**
     * One chooser row; a null intent makes selecting the row only dismiss the dialog.
     */
    class Option {

        Intent intent = null;
        Drawable icon = null;
        String label = "";
    }

    /**
     * Backed directly by the given list, with each item's id equal to its position.
     */
    class OptionAdapter extends BaseAdapter {

        private ArrayList<Option> options;

        public OptionAdapter(ArrayList<Option> options) {

            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a row only when no view is passed in for reuse.
            if (view == null) {
                LayoutInflater inflater = cordova.getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.systeminapp_phone_option, null);
            }

            Option option = (Option) this.getItem(i);

            ImageView icon = view.findViewById(R.id.phone_option_icon);
            TextView label = view.findViewById(R.id.phone_option_label);

            icon.setImageDrawable(option.icon);
            label.setText(option.label);

            return view;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so a later handleExternal call binds again instead of using the released client.
        customTabsClient = null;
        unbindService();
        super.onDestroy();
    }

    private void unbindService() {
        if (connection != null) {
            try {
                cordova.getActivity().unbindService(connection);
            } catch (Exception e) {

            }
        }
    }

}
