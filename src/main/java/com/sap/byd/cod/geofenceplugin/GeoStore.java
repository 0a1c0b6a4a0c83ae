package com.sap.byd.cod.geofenceplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It handles the add or remove of watchpoints or geofencingNotificaitons locally
 *
 */
public class GeoStore {

    private static GeoStore instance;
    private final SharedPreferences preference;
    public final static String PREF_KEY_NOTIFICATIONS = "notifications";
    private Logger logger;

    private GeoStore(Context context) {
        // One preferences file holds the whole set under one key, beside the plugin's dialog choices.
        preference = context.getSharedPreferences("com.sap.cloud4custex.geofenceplugin.pref", Context.MODE_PRIVATE);
        logger = Logger.getLogger(GeoStore.class.getName());
    }

    /**
     * Keeps the first context given; later calls ignore their argument.
     */
    public static GeoStore get(Context context) {
        if (instance == null) {
            instance = new GeoStore(context);
        }
        return instance;
    }

    /**
     * Add or Update an existing notification
     *  @param notification
     */
    public void addOrUpdate(GeoNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("notification cannot be null");
        }

        // Entries are keyed by their full JSON text; an update replaces the entry with the same id.
        String json = notification.toJson();
        SharedPreferences.Editor editor = preference.edit();
        Set<String> existingNotifications = preference.getStringSet(PREF_KEY_NOTIFICATIONS, null);
        if (existingNotifications!= null && existingNotifications.size() > 0) {
            // the set returned by SharedPreferences must not be modified in place
            existingNotifications = new HashSet<>(existingNotifications);
            existingNotifications.removeIf(stored -> !stored.equals(json) && GeoNotification.fromJson(stored).id.equals(notification.id));
            if (!existingNotifications.contains(json)) {
                existingNotifications.add(json);
            } else
                logger.log(Level.FINE, "Duplicate geofence");
        } else {
            existingNotifications = new HashSet<>();
            existingNotifications.add(json);
        }
        // commit writes synchronously, so the set is on disk before this method returns.
        editor.putStringSet(PREF_KEY_NOTIFICATIONS, existingNotifications)
                .commit();
    }

    /**
     * Get all geofence notification from store
     *
     * @return notification
     */
    public List<GeoNotification> findAll() {
        List<GeoNotification> list = new ArrayList<>();
        if (preference.contains(PREF_KEY_NOTIFICATIONS)) {
            Set<String> jsonSet = preference.getStringSet(PREF_KEY_NOTIFICATIONS, null);
            if (jsonSet != null){
                for (String json : jsonSet) {
                    // Blank entries are skipped; any other invalid entry makes fromJson throw and
                    // ends the whole listing.
                    if (!TextUtils.isEmpty(json))
                        list.add(GeoNotification.fromJson(json));
                }
            }
        }
        return list;
    }

    /**
     * Find geofencing notification by id
     *
     * @param id
     * @return GeofenceNotificaiton
     * @throws ElementNotFound
     */
    public GeoNotification findById(String id) throws ElementNotFound {

        if (preference.contains(PREF_KEY_NOTIFICATIONS)) {
            Set<String> existingNotifications = preference.getStringSet(PREF_KEY_NOTIFICATIONS, null);
            // No null check on the set here, unlike findAll.
            for (String json : existingNotifications) {
                GeoNotification entity = GeoNotification.fromJson(json);
                if (entity.id.equals(id)) {
                    return entity;
                }
            }
        }
        throw new ElementNotFound("Unable to find GeoNotification item from the store with id " + id);
    }

    /**
     * Find geofencing notification by userId and tenantId
     *
     * @param userId
     * @param tenantId
     * @return list of notifications
     */

    public List<GeoNotification> findAllByUserAndTenant(String userId, String tenantId) {
        List<GeoNotification> list = new ArrayList<>();
        if (preference.contains(PREF_KEY_NOTIFICATIONS)) {
            Set<String> existingNotifications = preference.getStringSet(PREF_KEY_NOTIFICATIONS, null);
            for (String json : existingNotifications) {
                GeoNotification entity = GeoNotification.fromJson(json);
                // Parsed user and tenant are never null, since optString gives an empty string
                // when absent.
                if (entity.user.equals(userId) && entity.tenant.equals(tenantId)) {
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /**
     * Remove the item from store
     *
     * @param notification
     */
    public boolean remove(GeoNotification notification) {
        if (preference.contains(PREF_KEY_NOTIFICATIONS)) {
            // Copied because the set from SharedPreferences must not be changed in place.
            Set<String> existingNotifications = new HashSet<>(preference.getStringSet(PREF_KEY_NOTIFICATIONS, null));
            // Matches only when the given object serializes to exactly the stored string.
            boolean result = existingNotifications.remove(notification.toJson());
            preference.edit()
                    .putStringSet(PREF_KEY_NOTIFICATIONS, existingNotifications)
                    .commit();
            return result;
        }
        return false;
    }

    /**
     * Remove multiple watchpoints from the shared pref
     *
     * @param ids - List of string values
     */
    public boolean removeAll(List<String> ids) {
        if (preference.contains(PREF_KEY_NOTIFICATIONS)) {
            List<String> jsonToRemove = new ArrayList<>();
            Set<String> existingNotifications = new HashSet<>(preference.getStringSet(PREF_KEY_NOTIFICATIONS, null));

            for (String notificationJson : existingNotifications) {
                GeoNotification notification = GeoNotification.fromJson(notificationJson);
                if (ids.contains(notification.id)) {
                    // Re-serializing gives the same string as stored only while toJson and
                    // fromJson round-trip every field exactly.
                    jsonToRemove.add(notification.toJson());
                }
            }

            if (!jsonToRemove.isEmpty()) {
                existingNotifications.removeAll(jsonToRemove);
                preference.edit()
                        .putStringSet(PREF_KEY_NOTIFICATIONS, existingNotifications)
                        .commit();
            }

        }
        // Always returns false, whether or not anything was removed.
        return false;
    }

    /**
     * Flush out all the geofence notifications from the store
     */
    public void flushAll() {
        preference.edit().remove(PREF_KEY_NOTIFICATIONS).commit();
    }

    /**
     * Element not found in source
     */
    public static class ElementNotFound extends Throwable {
        public ElementNotFound(String msg) {
            super(msg);
        }
    }
}
