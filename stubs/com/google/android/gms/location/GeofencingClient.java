package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Play services' com.google.android.gms.location.GeofencingClient
 * (play-services-location): the Play services app that watches the location is absent here. It
 * keeps the registered fences with their PendingIntent; a run reports a crossing with
 * {@link #reportTransition}, which sends the event through that PendingIntent as Play services
 * does, for {@link GeofencingEvent#fromIntent} to read.
 */
public class GeofencingClient {
    private final Context context;
    private final Map<String, Geofence> fences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> targets = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
            targets.put(fence.getRequestId(), pendingIntent);
        }
        return done();
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            fences.remove(id);
            targets.remove(id);
        }
        return done();
    }

    /** The ids of the fences now watched. */
    public synchronized Set<String> getWatchedIds() {
        return new TreeSet<>(fences.keySet());
    }

    /**
     * The device crossed the fence with this id (ENTER or EXIT): sends the event when the fence
     * watches that transition; returns whether it did.
     */
    public boolean reportTransition(String requestId, int transition) throws PendingIntent.CanceledException {
        Geofence fence;
        PendingIntent target;
        synchronized (this) {
            fence = fences.get(requestId);
            target = targets.get(requestId);
        }
        if (fence == null || (fence.transitionTypes & transition) == 0) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_FENCES, ids);
        target.send(context, 0, event);
        return true;
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
