package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' com.google.android.gms.location.LocationServices
 * (play-services-location). Play services keeps one app's fences whichever client added them; here
 * that is one GeofencingClient per application.
 */
public class LocationServices {
    private static final Map<Context, GeofencingClient> CLIENTS = new WeakHashMap<>();

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        GeofencingClient client = CLIENTS.get(app);
        if (client == null) {
            client = new GeofencingClient(app);
            CLIENTS.put(app, client);
        }
        return client;
    }
}
