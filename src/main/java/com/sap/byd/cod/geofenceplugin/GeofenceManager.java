package com.sap.byd.cod.geofenceplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class GeofenceManager {

    public static final String TAG = GeofenceManager.class.getSimpleName();
    private GeofencingClient geofenceClient;
    private Context context;
    private PendingIntent geofencePendingIntent;
    private static GeofenceManager instance;
    private Logger logger;

    public GeofenceManager(Context context) {
        this.context = context;
        geofenceClient = LocationServices.getGeofencingClient(context);
        this.logger = Logger.getLogger(GeofenceManager.class.getName());
    }

    /**
     * The first context passed is kept until destroy(); passing the application context avoids
     * keeping an Activity alive.
     */
    public static GeofenceManager get(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * Watch for regions
     *
     * @param geoRequest add it into Geofence
     */
    public void addOrUpdate(GeofencingRequest geoRequest, PendingIntent tranitionIntent,
                            OnFailureListener onFailureListener, OnSuccessListener onSuccessListener) {
        // Both listeners are required; a null listener makes the Task call throw.
        geofenceClient.addGeofences(geoRequest, tranitionIntent)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * Stop watching a geofence by passing the requestids
     *
     * @param requestIDs
     */
    public void stopWatchingByIds(List<String> requestIDs, OnFailureListener onFailureListener, OnSuccessListener onSuccessListener) {
        // Empty or null id lists remove nothing, which succeeds.
        if (requestIDs == null || requestIDs.isEmpty()) {
            onSuccessListener.onSuccess(null);
            return;
        }

        geofenceClient.removeGeofences(requestIDs)
                .addOnFailureListener(onFailureListener)
                .addOnSuccessListener(onSuccessListener);

    }

    /**
     * Initialize the pendingintent object to reach GeofenceTransationHandler once
     * the event is occured
     *
     * @return pendingIntent
     */
    public PendingIntent getGeofencePendingIntent() {
        // Cached so every add uses the same PendingIntent, which lets later registrations and
        // removals refer to one target.
        if (geofencePendingIntent != null)
            return geofencePendingIntent;

        Intent intent = new Intent(this.context, GeofenceTransitionHandler.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a mutability flag is mandatory; it must be mutable, as Play services
            // adds the event to it, and older versions update extras of any existing intent.
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * Build geofencing request by the geofence
     *
     * @param watchPoint
     * @return GeofenceRequest
     */
    public GeofencingRequest getGeofencingRequest(GeoNotification watchPoint) throws InvalidTransitionTypeError {
        // Only 0 to 3 are accepted; 1 is enter, 2 is exit and 3 combines both as a bit mask.
        if (watchPoint.transitionType < 0 || watchPoint.transitionType > 3) {
            throw new InvalidTransitionTypeError(watchPoint.transitionType + " is not valid transitionType");
        }
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Both branches pass the transition type unchanged, so an enter-and-exit fence also fires
        // on both when the device is already inside.
        if (watchPoint.transitionType == 3)
            builder.setInitialTrigger(3);
        else
            builder.setInitialTrigger(watchPoint.transitionType);

        builder.addGeofence(watchPoint.toGeofence());
        Log.d(TAG, "getGeofencingRequest");
        return builder.build();
    }

    /**
     * Returns the list of available geofence notification and tranform the output into json string
     *
     * @return jsonArray
     */
    public JSONArray getAll() {
        List<GeoNotification> geoNotifications = GeoStore.get(context).findAll();
        JSONArray jsonArray = new JSONArray();
        for (GeoNotification geoNotification : geoNotifications) {
            // Each element is a JSON string, not a nested object, so readers must parse every
            // entry again.
            jsonArray.put(geoNotification.toJson());
        }
        return jsonArray;
    }

    /**
     * Save geofence object in the store
     *
     * @param geoNotification
     */
    public void saveToStore(GeoNotification geoNotification) {
        GeoStore.get(this.context).addOrUpdate(geoNotification);
    }

    /**
     * Delete multiple geofence from the store
     *
     * @param ids
     */
    public void removeFromStore(List<String> ids) {
        GeoStore.get(this.context).removeAll(ids);
    }

    /**
     * Return the geonotification from store
     *
     * @param id
     * @return GeoNotificaiton object
     * @throws GeoStore.ElementNotFound
     */
    public GeoNotification findById(String id) throws GeoStore.ElementNotFound {
        try {
            // The store's exception is logged and replaced by one with a different message.
            return GeoStore.get(this.context).findById(id);
        } catch (GeoStore.ElementNotFound e) {
            logger.log(Level.INFO, e.getMessage());
        }

        throw new GeoStore.ElementNotFound("Unable to find element with id " + id);
    }

    /**
     * @return list of GeoNotification objects
     */
    public List<GeoNotification> findAll() {
        return GeoStore.get(context).findAll();
    }

    /**
     * @return list of GeoNotification objects
     */
    public List<GeoNotification> findAllByUserAndTenant(String userId, String tenantId) {
        return GeoStore.get(context).findAllByUserAndTenant(userId, tenantId);
    }

    /**
     * Destroy the context and geofence clinet values
     */
    public void destroy() {
        // After destroy, calls that use the client or context fail; get makes a new instance.
        this.geofenceClient = null;
        this.context = null;
        instance = null;
    }

    /**
     * Diable all the watchpoints from the device
     */
    public void flushAll() {
        // Clears only the store; geofences already registered with Play services stay active.
        GeoStore.get(this.context).flushAll();
    }

    /**
     * Invalid Transition Type
     */
    public static class InvalidTransitionTypeError extends Throwable {
        public InvalidTransitionTypeError(String message) {
            super(message);
        }
    }
}
