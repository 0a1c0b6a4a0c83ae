package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' com.google.android.gms.location.GeofencingEvent
 * (play-services-location): reads the event that the stand-in GeofencingClient put in the intent.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand-in.TRANSITION";
    static final String EXTRA_FENCES = "com.google.android.gms.location.stand-in.FENCES";
    static final String EXTRA_ERROR = "com.google.android.gms.location.stand-in.ERROR";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_FENCES);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new Geofence(id, transition, 0, 0, 0, Geofence.NEVER_EXPIRE));
            }
        }
    }

    /** Null when the intent holds no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR)) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
