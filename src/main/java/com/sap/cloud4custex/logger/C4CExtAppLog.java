/*
 * Decides which runtime permissions the logger needs and asks the user for them, sometimes after a
 * one-time explanation dialog. The constructor checks the notification and media permissions. For
 * locales whose name contains "CN" or "TW" it shows those dialogs first; for any other locale it
 * asks directly through checkandrequestpermission. Whether each dialog has been shown is kept in
 * its own SharedPreferences file. Every request in this class uses
 * LOGGER_INITIALIZATION_PERMISSION_REQ_CODE and casts the Context to Activity, so callers must
 * pass an Activity and handle the result under code 3000. The class also keeps one shared
 * LoggerAdapter.
 */
package com.sap.cloud4custex.logger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class C4CExtAppLog {
    public static final String LOGGER_PREFERENCE = "logger_preference";
    public static final String INIT_LOG4J_PREFERENCE_KEY = "com.sap.byd.cod.loggerplugin.INIT_LOG4J_PREFERENCE_KEY";
    /**
     * Request code for every permission request made in this class, so the Activity sees 3000 in
     * onRequestPermissionsResult whichever path asked.
     */
    static public final int LOGGER_INITIALIZATION_PERMISSION_REQ_CODE = 3000;
    static public final int PERMISSION_REQUEST_CODE = 123;
    private static SharedPreferences sharedPref;
    public static ArrayList<Object> parametersForRelog;

    /**
     * Created when the class loads, so getLoggerAdapterObject normally returns this same instance
     * to every caller.
     */
    private static LoggerAdapter loggerAdapter = new LoggerAdapter();
    public static final int LOGGER_FUNCTIONS_PERMISSION_REQ_CODE = 3100;
    /**
     * Permission set requested below API 33 through permissions().
     */
    public static final String[] PERMISSION_FOR_LOGGER = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_LOGS
    };
    /**
     * Permission set requested from API 33 (TIRAMISU). It adds notifications to the media
     * permissions and still lists the legacy write permission.
     */
    public static String[] storge_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS
            ,Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Chosen only by SDK level: an API 34 device gets the five-entry storge_permissions_33 array,
     * and an API 29 device gets the three-entry PERMISSION_FOR_LOGGER.
     */
    public static String[] permissions(){
        String[] p = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = storge_permissions_33;
        } else {
            p = PERMISSION_FOR_LOGGER;
        }
        return  p;
    }
    public static boolean hasPermission(Context context,String permission) {
        // checkCallingOrSelfPermission also checks the calling process while an IPC call is being
        // handled; otherwise it checks this app. Each check is logged at verbose level.
        int res = context.checkCallingOrSelfPermission(permission);
        Log.v("C4CExtAppLog", "permission: " + permission + " = \t\t" + ((res == PackageManager.PERMISSION_GRANTED) ? "GRANTED" : "DENIED"));
        return res == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * The loop never stops early, so each permission is checked and logged. The result is true
     * only if all are granted, and true for an empty list.
     */
    public static boolean hasPermissions( Context context, String... permissions) {
        boolean hasPermissions = true;
        for (String p : permissions) {
            if (!hasPermission(context,p)) {
                hasPermissions = false;
            }

        }
        return hasPermissions;
    }
    /**
     * Both checks run whatever the SDK level, but their results are used only on the CN/TW path.
     */
    public C4CExtAppLog(Context context) {

        boolean hasStoragePermission=false;
        boolean hasNotificationPermission=false;

        hasNotificationPermission = hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS);
        hasStoragePermission = hasPermissions(context, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        String lang = Locale.getDefault().toString();
        // Matches anywhere in the locale string. For example, "zh_CN" and "zh_TW" take the dialog
        // path, while "en_US" goes straight to the system request.
        if(lang.contains("CN") || lang.contains("TW"))
        {
            if (!hasNotificationPermission)
            {
                showReasonAndCheckForPermission(context);
            }
            // Both dialogs can start here: the notification dialog opens at once and the storage
            // dialog is posted to open 7 seconds later.
            if (!hasStoragePermission)
            {
                showStoragePermissionDialog(context);
            }
        }
        else
        {
            checkandrequestpermission(context);
        }
    }
    public static void checkandrequestpermission(Context context)
    {
        // From API 33 the legacy storage permissions are never granted; the ones asked there stand for them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? !hasPermissions(context, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS)
                : !(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))

        {
            // On API 33+ this asks for permissions(), which also includes WRITE_EXTERNAL_STORAGE
            // on top of the four checked above.
            ActivityCompat.requestPermissions(((Activity) context), permissions(),
                    LOGGER_INITIALIZATION_PERMISSION_REQ_CODE);
        }
    }
    /**
     * Key in the "permissions_pref" file that records whether the storage dialog has appeared.
     */
    private static final String PREF_STORAGE_DIALOG_SHOWN = "storage_dialog_shown";
    public static void showStoragePermissionDialog(Context context) {
        // Nothing is scheduled for a non-Activity context or a finishing Activity.
        if(context instanceof Activity && !((Activity) context).isFinishing()){
            // SharedPreferences to check if the dialog has been shown before
            SharedPreferences prefs = context.getSharedPreferences("permissions_pref", Activity.MODE_PRIVATE);

            // Check if the dialog has already been shown
            boolean dialogShown = prefs.getBoolean(PREF_STORAGE_DIALOG_SHOWN, false);

            if (!dialogShown) {
                // Runs on the main thread after 7000 ms. The flag and finishing state are checked
                // again then, so two calls made before either dialog shows still produce one
                // dialog.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is saved once the dialog is really shown, not when it is planned.
                        if(!((Activity) context).isFinishing() && !prefs.getBoolean(PREF_STORAGE_DIALOG_SHOWN, false)){
                            prefs.edit().putBoolean(PREF_STORAGE_DIALOG_SHOWN, true).apply();
                            Dialog dialog = new Dialog(context);
                            dialog.setContentView(R.layout.dialog_custom_storage_permission); // Use your custom layout
                            // A transparent window background lets the custom layout's own shape
                            // show, instead of the default dialog frame.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            TextView tv_title = dialog.findViewById(R.id.tv_title);
                            TextView tv_msg = dialog.findViewById(R.id.tv_msg);
                            TextView tv_okay = dialog.findViewById(R.id.btn_ok);

                            // Set the dialog's message and title
                            tv_title.setText(R.string.photo_media_access_title);
                            tv_msg.setText(R.string.photo_media_access_reason);
                            tv_okay.setText(R.string.ok);

                            // Set up the event handler for the OK button
                            tv_okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The OK button asks for media permissions on API 33+ or
                                    // legacy storage permissions below it, then closes the dialog.
                                    String[] perm = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        perm = new String[]{
                                                Manifest.permission.READ_MEDIA_IMAGES,
                                                Manifest.permission.READ_MEDIA_AUDIO,
                                                Manifest.permission.READ_MEDIA_VIDEO
                                        };
                                    } else {
                                        perm = new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                    }
                                    ActivityCompat.requestPermissions(((Activity) context), perm,
                                            LOGGER_INITIALIZATION_PERMISSION_REQ_CODE);
                                    dialog.dismiss();

                                    // The flag is written again here; it is already true from when
                                    // the dialog was shown, so it stays true.
                                    SharedPreferences prefs = context.getSharedPreferences("permissions_pref", Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(PREF_STORAGE_DIALOG_SHOWN, true);
                                    editor.apply();
                                }
                            });


                            // Not cancelable, so the dialog can only be closed through OK, which
                            // always triggers the request.
                            dialog.setCancelable(false);

                            if (!dialog.isShowing()) {
                                dialog.show();
                            }

                        }
                    }
                },7000);
            }
        }
    }
    private static final String PREF_REASON_DIALOG_SHOWN = "reason_dialog_shown"; // Define a constant for the preference key

    /**
     * Unlike the storage dialog, this one opens immediately and does not check whether the Context
     * is a live Activity.
     */
    public static void showReasonAndCheckForPermission(Context context) {

        // Obtain SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("permissions_notification_pref", Activity.MODE_PRIVATE);

        // Check if the dialog has already been shown
        boolean dialogShown = prefs.getBoolean(PREF_REASON_DIALOG_SHOWN, false);

        if (!dialogShown) {
            // The flag is saved before the dialog shows, so it appears at most once even if the
            // user never taps OK.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_REASON_DIALOG_SHOWN, true);
            editor.apply();

            // Create a custom dialog
            Dialog reasonDialog = new Dialog(context);
            reasonDialog.setContentView(R.layout.dialog_custom_storage_permission); // Use your custom layout
            reasonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Initialize dialog widgets
            TextView tv_title = reasonDialog.findViewById(R.id.tv_title);
            TextView tv_msg = reasonDialog.findViewById(R.id.tv_msg);
            TextView tv_okay = reasonDialog.findViewById(R.id.btn_ok);

            // Set the dialog's message and title
            tv_title.setText(R.string.notification_access_title);
            tv_msg.setText(R.string.notification_access_reason);
            tv_okay.setText(R.string.ok);

            // Set up the event handler for the OK button
            tv_okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks only for notifications here; the storage dialog makes its own request.
                    String[] perm = new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    };
                    ActivityCompat.requestPermissions(((Activity) context), perm,
                            LOGGER_INITIALIZATION_PERMISSION_REQ_CODE);
                    reasonDialog.dismiss();

                    // Save that the dialog has been shown
                    SharedPreferences prefs = context.getSharedPreferences("permissions_notification_pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PREF_REASON_DIALOG_SHOWN, true);
                    editor.apply();
                }
            });


            reasonDialog.setCancelable(false);

            if (!reasonDialog.isShowing()) {
                reasonDialog.show();
            }
        } else {
            // On every later call the dialog is skipped and the full permissions() set is
            // requested directly.
            checkandrequestpermission(context);
        }
    }


    /**
     * Recreates the adapter only if the static field was set to null; otherwise the same shared
     * instance is returned.
     */
    public static LoggerAdapter getLoggerAdapterObject(Context context) {
        if (loggerAdapter == null) {
            loggerAdapter = new LoggerAdapter();
        }
        return loggerAdapter;
    }
}
