/*
 * Receives geofence broadcasts from Google Play services location and, for each enter or exit
 * transition, looks up the stored GeoNotification by the fence's request id. If that entry asks
 * for a local alert, a notification is posted through a high-importance channel. If the entry is
 * also marked for deletion, the fence is unwatched and then removed from the store once unwatching
 * succeeds. Error events and other transitions are only logged.
 */
package com.sap.byd.cod.geofenceplugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sap.cloud4custex.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeofenceTransitionHandler extends BroadcastReceiver {
  /**
   * Used both when creating the channel and in the builder; on Android 8 and later a notification
   * must name an existing channel.
   */
  private static final String CHANNEL_ID = "com.sap.cloud4custex.geofence";
  private Logger logger = Logger.getLogger(GeofenceTransitionHandler.class.getName());
  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    // An error event carries no usable transition, so it is logged with its code and dropped.
    if (event.hasError()) {
      logger.log(Level.SEVERE, "Error in geofence: code=" + event.getErrorCode());
      return;
    }

    int transition = event.getGeofenceTransition();
    // Dwell and any other transition value are logged at INFO and ignored.
    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      List<com.google.android.gms.location.Geofence> fences = event.getTriggeringGeofences();
      for (com.google.android.gms.location.Geofence f : fences) {
        try {
          // Each triggering fence is handled on its own; an id missing from the store is logged
          // and the loop moves to the next one.
          final GeoNotification geo = GeoStore.get(context).findById(f.getRequestId());
          if (geo.raiseLocalNotification) {
            sendNotification(context, geo);
            // deleteWatchPoint is an int flag; only the value 1 removes the fence, and only after
            // a notification was raised.
            if (geo.deleteWatchPoint == 1) {
              stopWatching(context, geo);
            }
          }
        } catch (GeoStore.ElementNotFound elementNotFoundException) {
          logger.log(Level.SEVERE, "Geofence with id " + f.getRequestId() + " cannot be found from the store");
        }
      }
    } else {
      logger.log(Level.INFO, "Invalid transition state: " + transition);
    }
  }

  private void stopWatching(Context context, GeoNotification not) {
    final GeofenceManager geofenceManager = GeofenceManager.get(context);
    final List<String> ids = new ArrayList<String>();
    ids.add(not.id);
    geofenceManager.stopWatchingByIds(ids, new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        logger.log(Level.FINE, "Unable to remove geofence from watch list", e);
      }
    }, new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        // Removed from the store only after unwatching succeeds; a failure is logged at FINE and
        // leaves the entry in place.
        geofenceManager.removeFromStore(ids);
        logger.log(Level.INFO, "Successfully removed geofences");
      }
    });
  }

  private void sendNotification(Context context, GeoNotification notification) {
    final GeoNotification.LocalNotification localNotification = notification.localNotification;

    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Recreated for every notification; when the id already exists, Android keeps the settings
      // the user has given that channel.
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "c4c_push_channel", NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.setDescription("Cloud 4 Customer Notifications");
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.enableVibration(true);
      notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
      notificationChannel.setShowBadge(true);
      mNM.createNotificationChannel(notificationChannel);
    }

    Intent intent = new Intent();
    // A custom URI makes a tap open that URI; otherwise the tap relaunches this app through its
    // launch intent.
    if (!TextUtils.isEmpty(localNotification.customUri)) {
      intent.setData(Uri.parse(localNotification.customUri));
    } else {
      PackageManager pm = context.getPackageManager();
      Intent startApp = pm.getLaunchIntentForPackage(context.getPackageName());
      intent=startApp;
    }
    // With the package cleared, a URI intent can resolve to any app that handles it; the launch
    // intent still names its component explicitly.
    intent.setPackage(null);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    PendingIntent pendingIntent = null;
    // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is used there. Request
    // code 0 is shared by every notification, so intents that compare equal map to one
    // PendingIntent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(localNotification.title)
        .setContentText(localNotification.text)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true);
    SecureRandom secureRandom = new SecureRandom();
    // A random id in [0, Integer.MAX_VALUE) keeps each notification separate instead of replacing
    // the previous one, unless two ids happen to collide.
    int notId = secureRandom.nextInt(Integer.MAX_VALUE);
    NotificationManagerCompat cmpNotificationManager = NotificationManagerCompat.from(context);
    cmpNotificationManager.notify(notId, builder.build());
  }
}
