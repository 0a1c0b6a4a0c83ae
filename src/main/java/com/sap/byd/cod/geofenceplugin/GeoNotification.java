/*
 * Holds one watched circular region, its owner (user and tenant) and an optional local
 * notification to show on a transition. toGeofence converts it to a Play services Geofence that
 * never expires. toJson and fromJson round-trip it through the JSON text that GeoStore keeps as
 * its stored entry. Equality and hashing use only id, user and tenant, while the store matches
 * entries by their full JSON text.
 */
package com.sap.byd.cod.geofenceplugin;

import com.google.android.gms.location.Geofence;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to represent the geo notification
 *
 */
public class GeoNotification {
    /**
     * Used as the Geofence request id, and by GeoStore to replace an older entry with the same id.
     */
    public String id;

    public String user;

    public String tenant;

    public double latitude;

    public double longitude;

    /**
     * Radius in meters, widened to float by setCircularRegion.
     */
    public int radius;

    /**
     * Passed straight to the Geofence as a transition bitmask; GeofenceManager accepts only 0 to
     * 3, where 3 is enter plus exit.
     */
    public int transitionType;

    /**
     * toJson reads localNotification only when this is true, so it must then be non-null.
     */
    public boolean raiseLocalNotification;

    public LocalNotification localNotification;

    public int deleteWatchPoint;

    /**
     * Static, yet set by each constructor; fromJson builds an instance before it can log, so the
     * logger is set on its error paths.
     */
    private static Logger logger;

    public GeoNotification() {
        logger = Logger.getLogger(GeoNotification.class.getName());
    }

    /**
     * Build google geofence object from one's own GeofenceNotification object
     *
     * @return Geofence
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Serializes the current java object to json object
     *
     * @return json format
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("user", user);
            json.put("tenant", tenant);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("radius", radius);
            json.put("deleteWatchPoint", deleteWatchPoint);
            json.put("transitionType", transitionType);
            // Written first as a boolean and replaced below by the notification object when true,
            // so the output holds either "notification": false or an object.
            json.put("notification", raiseLocalNotification);
            if (raiseLocalNotification) {
                JSONObject notification = new JSONObject();
                notification.put("title", localNotification.title);
                notification.put("text", localNotification.text);
                JSONObject data = new JSONObject();
                data.put("customUri", localNotification.customUri);
                notification.put("data", data);
                json.put("notification", notification);
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Unable to create json from geofence object:" + e.getMessage());
            // JSONObject.put rejects NaN or infinite doubles, so a NaN latitude, for example,
            // surfaces here as IllegalArgumentException.
            throw new IllegalArgumentException("Couldn't create json object from GeoNotification object");
        }

        return json.toString();
    }

    /**
     * Parses jsonformat into GeoNotification object
     *
     * @param json
     * @return GeoNotification
     */
    public static GeoNotification fromJson(String json) {
        // A null input returns null rather than throwing.
        if (json == null)
            return null;

        GeoNotification notification;
        JSONObject object;
        try {
            notification = new GeoNotification();
            object = new JSONObject(json);
            notification.id = object.getString("id");
            // user and tenant are optional and become empty strings when absent, never null.
            notification.user = object.optString("user");
            notification.tenant = object.optString("tenant");
            notification.latitude = object.getDouble("latitude");
            notification.longitude = object.getDouble("longitude");
            notification.radius = object.getInt("radius");
            notification.transitionType = object.getInt("transitionType");

            notification.deleteWatchPoint = object.optInt("deleteWatchPoint", 0);

            // "notification" may also hold a plain false flag
            notification.raiseLocalNotification = object.optJSONObject("notification") != null;
            // A LocalNotification parse failure throws IllegalArgumentException, which is caught
            // below.
            if (notification.raiseLocalNotification) {
                notification.localNotification = LocalNotification.toLocalNotification(object.optJSONObject("notification"));
            }
            return notification;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Unable to parse Geofence from json " + json, e);
        } catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        // Reached only after a caught failure: for example, {"id":"a"} without latitude fails at
        // getDouble, is logged, and ends here.
        throw new IllegalArgumentException("Invalid geofence json");
    }

    /**
     * Local Notification
     */
    public static class LocalNotification {
        public String title;
        public String text;
        public String customUri;

        private LocalNotification(String title, String text, String customUri) {
            this.title = title;
            this.text = text;
            this.customUri = customUri;
        }

        /**
         * title and text are required; a missing one throws IllegalArgumentException.
         */
        public static LocalNotification toLocalNotification(JSONObject json) {
            String title;
            String text;
            String customUri = null;
            try {
                title = json.getString("title");
                text = json.getString("text");
                JSONObject data = json.optJSONObject("data");
                // A missing data object or customUri leaves customUri null.
                customUri = data != null ? data.optString("customUri", null) : null;
                return new LocalNotification(title, text, customUri);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Invalid local notification json: " + json.toString());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeoNotification that = (GeoNotification) o;
        // Coordinates, radius and transitionType are ignored, so two watchpoints that differ only
        // in radius are equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(user, that.user) &&
                Objects.equals(tenant, that.tenant);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, which keeps the two consistent.
        return Objects.hash(id, user, tenant);
    }
}
