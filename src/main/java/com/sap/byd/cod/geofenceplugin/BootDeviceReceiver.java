/*
 * Re-registers every stored watchpoint with Play services geofencing each time this receiver gets
 * a broadcast. The stored entries come from GeofenceManager.findAll, which reads the GeoStore
 * preference set. Each entry becomes its own single-geofence request and is added with the
 * manager's cached broadcast PendingIntent. Outcomes are only logged, and a bad transitionType
 * skips just that entry.
 */
package com.sap.byd.cod.geofenceplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sap.cloud4custex.logger.ExLOG;

import java.util.List;

/**
 * Receiver to listen to BootReceiver event and will re-register the received
 * notifications from the store
 *
 */
public class BootDeviceReceiver extends BroadcastReceiver {
    public BootDeviceReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If no manager exists yet, this receiver's context becomes the one the singleton keeps
        // until destroy().
        GeofenceManager geoMgr = GeofenceManager.get(context);
        List<GeoNotification> geoNotifications = geoMgr.findAll();
        for (GeoNotification watchPoint : geoNotifications) {
            try {
                // All watchpoints share the same PendingIntent, so every transition is delivered
                // to GeofenceTransitionHandler.
                geoMgr.addOrUpdate(
                        geoMgr.getGeofencingRequest(watchPoint),
                        geoMgr.getGeofencePendingIntent(), new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Listeners run when the Play services task completes, which can
                                // be after onReceive has returned.
                                ExLOG.e(BootDeviceReceiver.class.getSimpleName() + ":onFailure ", "Unable to reregister geofence notification");
                            }
                        },
                        new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                ExLOG.d(BootDeviceReceiver.class.getSimpleName() + ":onSuccess "+ " ", "Successfully added geofence notification from store");
                            }
                        }
                );
            } catch (GeofenceManager.InvalidTransitionTypeError invalidTransitionTypeError) {
                ExLOG.e(BootDeviceReceiver.class.getSimpleName() + ":onReceive " + invalidTransitionTypeError, "Invalid transitionType ");
            }
        }
    }
}
