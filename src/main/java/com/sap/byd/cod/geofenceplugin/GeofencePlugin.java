/*
 * Bridges JavaScript calls from a Cordova app to geofence handling. execute hands each named
 * action to a worker thread, wraps it in an Action and routes it to a handler that talks to
 * GeofenceManager and answers through the Cordova callback. Adding a geofence needs fine location
 * permission. Without it, the pending Action and the authorizeOnly flag are kept in fields while
 * permission is requested, and onRequestPermissionResult later reports OK or reruns execute with
 * the saved action. Removals drop entries from the store only after unwatching succeeds. Dialogs
 * run on the main thread, and their remembered choices live in private shared preferences.
 */
package com.sap.byd.cod.geofenceplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sap.cloud4custex.R;
import com.sap.cloud4custex.logger.ExLOG;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GeofencePlugin extends CordovaPlugin {
  private Logger logger = Logger.getLogger(GeofencePlugin.class.getName());
  /**
   * Action names as sent from JavaScript; execute compares the incoming name against each of these
   * in turn.
   */
  private static final String ACTION_ASK_AUTHORIZATION = "askAuthorization";
  private static final String ACTION_ADD_UPDATE = "addOrUpdate";
  private static final String ACTION_REMOVE_BY = "removeBy";
  private static final String ACTION_REMOVE_ALL = "removeAll";
  private static final String ACTION_REMOVE = "remove";
  private static final String ACTION_GET_ALL = "getAll";
  public static final String TAG = GeofencePlugin.class.getSimpleName();
  /**
   * Keys in the plugin's preference file; once a key is stored as true, the matching dialog is
   * skipped from then on.
   */
  public final static String DONT_ASK_DISCLAIMER = "dont_ask_disclaimer";
  public final static String DONT_ASK_ACCURACY_CHECK = "dont_ask_accuracy_check";
  /**
   * Static, so it is shared by all plugin instances; it holds the name of the action most recently
   * started on the worker thread, which getAction returns.
   */
  private static String action = "";
  /**
   * The action waiting on a permission result; it is set by askAuthorization and cleared once its
   * callback is answered, so a result that arrives while it is null does nothing.
   */
  private Action executedAction;
  private GeofenceManager geofenceManager;
  /**
   * True when the pending action only asked for permission, and false when it is an addOrUpdate
   * that must be rerun after a grant.
   */
  private boolean authorizeOnly;

  public String getAction() {
    return action;
  }

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    // The manager is fetched once here and reused by every handler until onDestroy releases it.
    geofenceManager = GeofenceManager.get(cordova.getActivity());
  }

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Work runs on Cordova's thread pool, so execute returns true at once and the result always
    // arrives later through callbackContext; names matching none of the branches get no callback.
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // Written before dispatch, so getAction reflects the action now being handled.
        GeofencePlugin.action = action;
        final Action actionToExecute = Action.toAction(action, args, callbackContext);
        if (action.equals(ACTION_ASK_AUTHORIZATION)) {
          askAuthorization(actionToExecute, true);
        } else if (action.equals(ACTION_ADD_UPDATE)) {
          addOrUpdate(actionToExecute);
        } else if (action.equals(ACTION_REMOVE_BY)) {
          removeByUserAndTenant(actionToExecute);
        } else if (action.equals(ACTION_REMOVE_ALL)) {
          removeAll(actionToExecute);
        } else if (action.equals(ACTION_REMOVE)) {
          removeByIds(actionToExecute);
        } else if (action.equals(ACTION_GET_ALL)) {
          getAll(actionToExecute);
        }
      }
    });

    return true;
  }

  private void getAll(Action action) {
    ExLOG.d(TAG,"getAll is called");
    // Answers with whatever geofenceManager.getAll returns; no permission check is made first.
    action.callbackContext.success(geofenceManager.getAll());
  }

  private void removeByIds(Action action) {
    ExLOG.d(TAG,"removeByIds is called");

    Context context = cordova.getActivity();
    LocationManager locationManager = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
    // The last GPS fix is read only for logging, or for a toast when none is known; any exception
    // here is printed and the removal carries on.
    try {
      Location lastKnownLocationGPS = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
      if (lastKnownLocationGPS != null) {
        ExLOG.d(TAG,"check out -> removeByIds location: " + (lastKnownLocationGPS == null ? "null" : lastKnownLocationGPS.getLatitude() + ", " + lastKnownLocationGPS.getLongitude()));
      } else {
        Toast.makeText(context,"Last known location not captured", Toast.LENGTH_LONG).show();
        ExLOG.d(TAG,"check out -> removeByIds location:Last known location not captured ");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Ids that fail to parse or are not in the store are logged and skipped, so only known
    // geofences reach stopWatching.
    JSONArray ids = action.args;
    List<GeoNotification> list = new ArrayList<GeoNotification>();
    for (int i = 0; i < ids.length(); i++) {
      try {
        String id = ids.getString(i);
        GeoNotification geoNotification = geofenceManager.findById(id);
        if (geoNotification != null) {
          list.add(geoNotification);
        }
      } catch (JSONException e) {
        ExLOG.e(TAG,"Unable to convert jsonArray to string[] ids", e);
      } catch (GeoStore.ElementNotFound throwables) {
        ExLOG.e(TAG,"Geofence id not found",throwables.getMessage());
      }catch (Exception ex)
      {
        ExLOG.e(TAG,"Geofence id not found",ex.getMessage());
      }
    }
    // If no id resolves, nothing is removed and the callback is answered with success.
    stopWatching(list, action.callbackContext);
  }

  private void removeAll(Action action) {
    ExLOG.d(TAG,"removeAll is called");
    // Success is reported as soon as flushAll returns; unlike the other removals, no success or
    // failure listener is involved.
    geofenceManager.flushAll();
    action.callbackContext.success();
  }

  private void removeByUserAndTenant(Action action) {
    ExLOG.d(TAG,"removeByUserAndTenant is called");
    try {
      // Arguments are expected in the order [user, tenant]. If either one is missing, the
      // callback gets an error.
      String user = action.args.getString(0);
      String tenant = action.args.getString(1);
      List<GeoNotification> list = geofenceManager.findAllByUserAndTenant(user, tenant);
      stopWatching(list, action.callbackContext);

    } catch (JSONException e) {
      ExLOG.e(TAG,"Unable to parse user and tenant from parameters", e);
      action.callbackContext.error(e.getMessage());
    }
    catch (Exception e){
      ExLOG.e(TAG,"Unable to parse user and tenant from parameters", e);
      action.callbackContext.error(e.getMessage());
    }
  }

  private void stopWatching(List<GeoNotification> list, final CallbackContext callbackContext) {
    // Ids are collected first because the same list is used twice: to stop watching and, on
    // success, to remove from the store.
    final List<String> ids = new ArrayList<String>();
    for (GeoNotification geo : list) {
      ids.add(geo.id);
    }
    // The store changes only in the success listener, so a failed removal leaves the stored
    // entries in place and the callback gets a fixed error text.
    geofenceManager.stopWatchingByIds(ids, new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        logger.log(Level.FINE, "Unable to remove geofence from watch list", e);
        callbackContext.error("Unable to remove geofence from watch list");
      }
    }, new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        logger.log(Level.INFO, "Successfully removed geofences");
        geofenceManager.removeFromStore(ids);
        callbackContext.success();
      }
    });
  }

  private void askAuthorization(Action executedAction, boolean authorizeOnly) {
    // Saved in fields because the answer comes back later in onRequestPermissionResult, which
    // needs both values.
    this.executedAction = executedAction;
    this.authorizeOnly = authorizeOnly;
    // Example: on Android 10 and later all three permissions, including background, must be held,
    // so holding only fine and coarse still leads to a request.
    String[] permissions = getPermissions();
    if (!hasPermissions(permissions)) {
      ExLOG.e(TAG,"hasPermissions == false, asked for permissions");
      // On Android 10 and later, a disclaimer dialog is shown before the system request, and that
      // request is made only if the user taps Allow. If the disclaimer was already accepted,
      // showPermissionReasonDialog requests the permissions at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        showPermissionReasonDialog();
      } else {
        // Request code 101 is the one onRequestPermissionResult checks before running the accuracy
        // prompt.
        PermissionHelper.requestPermissions(this, 101, permissions);
      }
    } else {
      // With permissions already held, the accuracy check may post a dialog, but success is sent
      // right away without waiting for the user's choice.
      if(!isLocationModeHighAccuracy()){
        gotoPhoneLocationSettings();
      }
      this.executedAction.callbackContext.success();
      // Cleared so that a later permission result does not answer this callback a second time.
      this.executedAction = null;
    }
  }

  private String[] getPermissions() {
    String[] permissions;
    // Android Q permissions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    } else {
      permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION};
    }
    return permissions;
  }

  private boolean hasPermissions(String[] permissions) {
    // Returns false at the first missing permission; an empty array counts as granted.
    for (String p : permissions) {
      if (!PermissionHelper.hasPermission(this, p)) {
        return false;
      }
    }
    return true;
  }

  private boolean isLocationModeHighAccuracy() {
    ExLOG.d(TAG,"isLocationModeHighAccuracy is called");
    LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

    // High accuracy is taken to mean that both the GPS and network providers are enabled; if
    // either is off the result is false.
    boolean isAccuracyHigh=(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    if (isAccuracyHigh) {
      ExLOG.d(TAG,"isLocationModeHighAccuracy: isAccuracyHigh = " + isAccuracyHigh);
    } else {
      ExLOG.e(TAG,"isLocationModeHighAccuracy: isAccuracyHigh = " + isAccuracyHigh);
    }
    return isAccuracyHigh;
  }

  private void showPermissionReasonDialog() {
    ExLOG.d(TAG,"permissionReasonDialog is called");
    Activity activity=cordova.getActivity();
    // Same preference file as gotoPhoneLocationSettings, so both remembered flags live together.
    SharedPreferences pref = activity.getSharedPreferences("com.sap.cloud4custex.geofenceplugin.pref", Context.MODE_PRIVATE);
    // After Allow has been tapped once, this flag skips the disclaimer and goes straight to the
    // system request.
    boolean isSkipSelected=pref.getBoolean(DONT_ASK_DISCLAIMER, false);
    if (isSkipSelected) {
      ExLOG.e(TAG,"showPermissionReasonDialog: user had selected: allow -> dialog not displayed");
      PermissionHelper.requestPermissions(this, 101, getPermissions());
      return;
    }
    // Dialogs must be built on the main thread, but this method is reached from the worker thread,
    // so the UI work is posted to the main looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        //show permission reason dialog
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_custom_permission);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvTitle = (TextView) dialog.findViewById(io.cydeto.nkcore.R.id.tv_title);
        TextView tvMsg = (TextView) dialog.findViewById(io.cydeto.nkcore.R.id.tv_msg);
        TextView btnAllow = (TextView) dialog.findViewById(R.id.btn_do_now);
        TextView btnNotAllow = (TextView) dialog.findViewById(R.id.btn_do_later);
        View viewDontAsk=dialog.findViewById(R.id.view_dont_ask_again);
        TextView btnDontAsk = (TextView) dialog.findViewById(R.id.btn_dont_ask_again);
        // The shared layout is trimmed for the disclaimer: no title and no don't-ask-again option.
        tvTitle.setVisibility(View.GONE);
        tvMsg.setText(R.string.location_disclaimer_message);
        btnAllow.setText(R.string.location_disclaimer_allow);
        btnNotAllow.setText(R.string.location_disclaimer_dont_allow);
        viewDontAsk.setVisibility(View.GONE);
        btnDontAsk.setVisibility(View.GONE);

        btnAllow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // show system permission screen and inform result in onRequestPermissionResult callback method
            PermissionHelper.requestPermissions(GeofencePlugin.this, 101, getPermissions());
            ExLOG.e(TAG,"permissionReasonDialog: user selected option: Allow");
            dialog.dismiss();
            // Allow is remembered, so later permission requests skip this disclaimer.
            setNeverAskLocationAccuracy(pref, DONT_ASK_DISCLAIMER);
          }
        });
        // Do not allow dismisses the dialog and answers the pending action as a denied permission.
        btnNotAllow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            ExLOG.e(TAG,"permissionReasonDialog: user selected option: Do not allow");
            // A single denied entry is enough for onRequestPermissionResult to send
            // ILLEGAL_ACCESS_EXCEPTION and clear the pending action.
            onRequestPermissionResult(101, getPermissions(), new int[]{PackageManager.PERMISSION_DENIED});

          }
        });
        // Not cancelable, so back presses and taps outside cannot close it; the user has to pick
        // one of the buttons.
        dialog.setCancelable(false);
        if (!dialog.isShowing()){
          dialog.show();
          ExLOG.e(TAG,"permissionReasonDialog: dialog displayed");

        }
      }
    });
  }

  public void gotoPhoneLocationSettings() {
    ExLOG.d(TAG,"gotoPhoneLocationSettings is called");
    ExLOG.e(TAG,"Location Mode is not set to 'High Accuracy' in Device Settings.");
    final Context applicationContext=cordova.getActivity().getApplicationContext();
    Activity activity=cordova.getActivity();
    SharedPreferences pref = activity.getSharedPreferences("com.sap.cloud4custex.geofenceplugin.pref", Context.MODE_PRIVATE);
    boolean isSkipSelected=pref.getBoolean(DONT_ASK_ACCURACY_CHECK, false);
    // Once don't-ask-again has been chosen, the accuracy prompt is skipped here and the method
    // just returns.
    if (isSkipSelected) {
      ExLOG.e(TAG,"gotoPhoneLocationSettings: user had selected: don't ask again -> dialog not displayed");
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        //show location accuracy dialog
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_custom_permission);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvTitle = (TextView) dialog.findViewById(io.cydeto.nkcore.R.id.tv_title);
        TextView tvMsg = (TextView) dialog.findViewById(io.cydeto.nkcore.R.id.tv_msg);
        TextView btnAllow = (TextView) dialog.findViewById(R.id.btn_do_now);
        TextView btnNotAllow = (TextView) dialog.findViewById(R.id.btn_do_later);
        TextView btnDontAsk = (TextView) dialog.findViewById(R.id.btn_dont_ask_again);
        tvTitle.setText(R.string.location_accuracy_title);
        tvMsg.setText(R.string.location_accuracy_message);
        btnAllow.setText(R.string.location_accuracy_accept);
        btnNotAllow.setText(R.string.location_accuracy_skip_now);
        btnDontAsk.setText(R.string.location_accuracy_skip_always);

        btnAllow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Opens the system location settings; FLAG_ACTIVITY_NEW_TASK is needed because the
            // activity is started from the application context rather than from an Activity.
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(myIntent);
            ExLOG.e(TAG,"gotoPhoneLocationSettings: user selected option: Yes");
            dialog.dismiss();
          }
        });
        // Skip now only dismisses, so the prompt shows again the next time the accuracy check
        // fails.
        btnNotAllow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            ExLOG.e(TAG,"gotoPhoneLocationSettings: user selected option: No");

          }
        });
        btnDontAsk.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            setNeverAskLocationAccuracy(pref, DONT_ASK_ACCURACY_CHECK);
            dialog.dismiss();
            ExLOG.e(TAG,"gotoPhoneLocationSettings: user selected option: No, don't ask again");
          }
        });
        dialog.setCancelable(false);
        if (!dialog.isShowing()){
          dialog.show();
          ExLOG.e(TAG,"gotoPhoneLocationSettings: dialog displayed");
        }
      }
    });
  }

  public void setNeverAskLocationAccuracy(SharedPreferences pref, String prefKeyName) {
    // apply writes to disk in the background, but getBoolean on the same preferences sees the new
    // value at once.
    pref.edit().putBoolean(prefKeyName, true).apply();
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
                                        int[] grantResults) {
    // A result that arrives with no pending action, such as one after the callback was already
    // answered, is ignored.
    if (executedAction != null) {
      // Any one denied entry fails the whole request; for grants [0, -1] the second entry sends
      // ILLEGAL_ACCESS_EXCEPTION.
      for (int r : grantResults) {
        if (r == PackageManager.PERMISSION_DENIED) {
          logger.log(Level.INFO, "Permission Denied");
          PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
          executedAction.callbackContext.sendPluginResult(result);
          executedAction = null;
          return;
        }
      }

      // 101 is the only request code used here, so after a grant the accuracy prompt may follow.
      if(requestCode==101){
        //Permission granted, now check whether location settings need a redirect
        if(!isLocationModeHighAccuracy()){
          gotoPhoneLocationSettings();
        }
      }
      // authorizeOnly is true for askAuthorization calls and false when addOrUpdate triggered the
      // request.
      if (authorizeOnly) {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        executedAction.callbackContext.sendPluginResult(result);
      } else {
        try {
          // Queues the saved action on the worker thread again; now that permission is held,
          // addOrUpdate goes on to registration. The field is cleared just below, which the rerun
          // does not depend on because it builds its own Action.
          execute(executedAction.action, executedAction.args, executedAction.callbackContext);
        } catch (JSONException e) {
          logger.log(Level.SEVERE, "Unable to execute action", e);
        }
      }
      executedAction = null;
    }
  }


  private void addOrUpdate(final Action action) {
    ExLOG.d(TAG,"addOrUpdate is called");
    final Context context = cordova.getActivity();

    try {

      // Arguments are [geofence JSON, user, tenant]; a missing index or bad JSON lands in the
      // JSONException branch.
      final GeoNotification geoNotification  = GeoNotification.fromJson(action.args.getJSONObject(0).toString());
      geoNotification.user= action.args.getString(1); // get user
      geoNotification.tenant = action.args.getString(2);// get tenant

        // Only fine location is checked here. If it is missing, the parsed geofence is dropped and
        // the action goes to askAuthorization with authorizeOnly false, to be rerun from the start
        // after a grant.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
           askAuthorization(action, false);
          return;
        }
        LocationManager locationManager = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The last GPS fix is read only for the log line below, which prints "null" when none is
        // known.
        Location lastKnownLocationGPS = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
      ExLOG.d(TAG,"check in -> addOrUpdate location: " + (lastKnownLocationGPS == null ? "null" : lastKnownLocationGPS.getLatitude() + ", " + lastKnownLocationGPS.getLongitude()));


      // Add the new geofence to the Geofence API
      geofenceManager.addOrUpdate(geofenceManager.getGeofencingRequest(geoNotification) , geofenceManager.getGeofencePendingIntent(),
        new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            // Failed to add
            action.callbackContext.error(e.getMessage());
            ExLOG.e(TAG,"Geofence addOrUpdate Failed: ", e);
          }
        },
        new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            // successfully
            geofenceManager.saveToStore(geoNotification);
            action.callbackContext.success();
            ExLOG.d(TAG,"Geofence addOrUpdate Success");
          }
        });

    } catch (JSONException e) {
      ExLOG.e(TAG,"addOrUpdate exception: ", e);
      action.callbackContext.error(e.getMessage());
    }
    catch (GeofenceManager.InvalidTransitionTypeError error) {
      // exeption parsing GeoNotification.Json
      ExLOG.e(TAG,"addOrUpdate exception: ", error);
      action.callbackContext.error(error.getMessage());
    } catch (IllegalArgumentException illegalArgumentException) {
      ExLOG.e(TAG,"addOrUpdate exception: ", illegalArgumentException);
      action.callbackContext.error(illegalArgumentException.getMessage());
    }
    catch (Exception ex){
      ExLOG.e(TAG,"addOrUpdate exception: ", ex);
      action.callbackContext.error(ex.getMessage());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null check and the reset together make a second onDestroy do nothing.
    if (geofenceManager != null) {
      geofenceManager.destroy();
      geofenceManager = null;
    }
  }

  // Geofance action.
  private static class Action {
    public String action;
    public JSONArray args;
    public CallbackContext callbackContext;

    private Action(String action, JSONArray args, CallbackContext callbackContext) {
      this.action = action;
      this.args = args;
      this.callbackContext = callbackContext;
    }

    public static Action toAction(String action, JSONArray args, CallbackContext callbackContext) {
      return new Action(action, args, callbackContext);
    }
  }
}
