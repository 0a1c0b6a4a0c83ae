/*
 * Robolectric tests of GeofencePlugin's actions, from the authorization dialogs and permission
 * requests through to storing, removing and firing fences. Each test resets the GeoStore
 * singleton, launches the app through AppRun, and sends actions with JSON argument strings.
 * Results are checked in three places: the answer string, the ids the geofencing client reports as
 * watched, and the notifications that were posted. Answers are matched by fragments: "',true,1,"
 * for success, "',false,3," for a denial, and "',false,9," for missing arguments.
 */
package com.sap.byd.cod.geofenceplugin;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.R;

import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GeofencePluginTest {
    /**
     * The order matters, because the requested permissions are compared element by element with
     * this array.
     */
    private static final String[] LOCATION = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
    private static final String OK = "',true,1,";
    private Application app;
    private CordovaActivity activity;

    @Before
    public void setUp() {
        // each test is a new app process: the store singleton starts empty
        ReflectionHelpers.setStaticField(GeoStore.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        activity = AppRun.launch();
    }

    private String exec(String action, String rawArgs) {
        return AppRun.exec(activity, "GeofencePlugin", action, rawArgs);
    }

    /**
     * Every fence sits at the same point with radius 150, and transitionType 3 combines the enter
     * (1) and exit (2) transitions. deleteWatchPoint 1 makes the fence drop after its first
     * transition, and the notification title is "Visit " followed by the id.
     */
    private static String fence(String id, int deleteWatchPoint) {
        return "{\"id\":\"" + id + "\",\"latitude\":49.29,\"longitude\":8.64,\"radius\":150,\"transitionType\":3,"
                + "\"deleteWatchPoint\":" + deleteWatchPoint + ",\"notification\":{\"title\":\"Visit " + id + "\",\"text\":\"near\",\"data\":{\"customUri\":\"c4c://visit\"}}}";
    }

    private String add(String id, String user, int deleteWatchPoint) {
        // The arguments are the fence, then the user, then the fixed tenant "t1"; removeBy later
        // matches on the same user and tenant pair.
        return exec("addOrUpdate", "[" + fence(id, deleteWatchPoint) + ",\"" + user + "\",\"t1\"]");
    }

    private GeofencingClient client() {
        return LocationServices.getGeofencingClient(app);
    }

    private static Dialog awaitDialog() {
        // Waits, with a limit of 5, for any dialog to appear.
        AppRun.await("dialog shown", 5, () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void askAuthorizationGrantedOffersAccuracySettings() {
        shadowOf(app).grantPermissions(LOCATION);
        // With the network provider off, the granted path goes on to offer the location-accuracy
        // dialog.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(exec("askAuthorization", "[]").contains(OK));
        Dialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.location_accuracy_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_do_now).performClick();
        // The settings screen is started from the application, so its intent is read from the
        // application's shadow.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void askAuthorizationDeniedAfterDisclaimer() {
        // send returns the callback id without waiting, because the answer only comes after the
        // dialog and the permission result.
        String callbackId = AppRun.send(activity, "GeofencePlugin", "askAuthorization", "[]");
        Dialog disclaimer = awaitDialog();
        assertEquals(app.getString(R.string.location_disclaimer_message), ((TextView) disclaimer.findViewById(R.id.tv_msg)).getText().toString());
        disclaimer.findViewById(R.id.btn_do_now).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // 0 means granted and -1 means denied; coarse location alone is not enough, so the answer
        // is the false,3 denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, -1});
        assertTrue(AppRun.awaitAnswer(activity, callbackId).contains("',false,3,"));

        // the disclaimer was accepted: a later ask requests the permissions at once
        callbackId = AppRun.send(activity, "GeofencePlugin", "askAuthorization", "[]");
        // A new request object shows the second ask went straight to the permission prompt, and
        // the shown-dialog count of 1 confirms no second disclaimer appeared.
        AppRun.await("permissions requested", 5, () -> shadowOf(activity).getLastRequestedPermission() != request);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{0, 0, 0});
        assertTrue(AppRun.awaitAnswer(activity, callbackId).contains(OK));
    }

    @Test
    public void askAuthorizationDisclaimerNotAllowedIsDenied() {
        String callbackId = AppRun.send(activity, "GeofencePlugin", "askAuthorization", "[]");
        // Declining the disclaimer answers with a denial and never requests any permission.
        awaitDialog().findViewById(R.id.btn_do_later).performClick();
        assertTrue(AppRun.awaitAnswer(activity, callbackId).contains("',false,3,"));
    }

    @Test
    public void addGetAllRemoveRemoveByRemoveAll() {
        shadowOf(app).grantPermissions(LOCATION);
        assertTrue(add("fenceA", "u1", 0).contains(OK));
        assertTrue(add("fenceB", "u2", 0).contains(OK));
        assertEquals(Set.of("fenceA", "fenceB"), client().getWatchedIds());
        String all = exec("getAll", "[]");
        assertTrue(all.contains("fenceA") && all.contains("fenceB"));
        // an update (same id, new radius) replaces the stored fence
        exec("addOrUpdate", "[" + fence("fenceA", 0).replace(":150", ":300") + ",\"u1\",\"t1\"]");
        all = exec("getAll", "[]");
        // Counting "radius" gives the number of stored fences: "a radius b radius c" splits into 3
        // parts, so 2 fences. Two after the update means fenceA was replaced rather than added
        // again.
        assertEquals(2, all.split("radius").length - 1);
        assertTrue(all.contains("300"));

        assertTrue(exec("remove", "[\"fenceA\"]").contains(OK));
        assertEquals(Set.of("fenceB"), client().getWatchedIds());
        assertFalse(exec("getAll", "[]").contains("fenceA"));

        assertTrue(exec("removeBy", "[\"u2\",\"t1\"]").contains(OK));
        assertEquals(Set.of(), client().getWatchedIds());
        // ",[[]]," is the answer carrying an empty list.
        assertTrue(exec("getAll", "[]").contains(",[[]],"));
        // removals of what is not stored succeed
        assertTrue(exec("remove", "[\"fenceA\"]").contains(OK));
        assertTrue(exec("removeBy", "[\"u2\",\"t1\"]").contains(OK));
        // calls without their user or tenant are refused
        assertTrue(exec("addOrUpdate", "[" + fence("fenceC", 0) + "]").contains("',false,9,"));
        assertTrue(exec("removeBy", "[\"u2\"]").contains("',false,9,"));

        add("fenceC", "u1", 0);
        SharedPreferences choices = app.getSharedPreferences("com.sap.cloud4custex.geofenceplugin.pref", 0);
        choices.edit().putBoolean(GeofencePlugin.DONT_ASK_ACCURACY_CHECK, true).commit();
        // removeAll clears every stored fence but leaves the plugin's preference file alone, as
        // the last check shows.
        assertTrue(exec("removeAll", "[]").contains(OK));
        assertTrue(exec("getAll", "[]").contains(",[[]],"));
        assertTrue(choices.getBoolean(GeofencePlugin.DONT_ASK_ACCURACY_CHECK, false)); // the user's choice stays
    }

    @Test
    public void fenceWithoutCustomUriIsRemovedAfterAuroraReopens() {
        shadowOf(app).grantPermissions(LOCATION);
        // Aurora, its geofences asked for, closed and opened again in the same process
        exec("getAll", "[]");
        AppRun.close();
        activity = AppRun.launch();
        // This fence has no customUri and no deleteWatchPoint, and its transitionType 1 means
        // enter only.
        String plain = "{\"id\":\"plain\",\"latitude\":49.29,\"longitude\":8.64,\"radius\":150,\"transitionType\":1,"
                + "\"notification\":{\"title\":\"Visit\",\"text\":\"near\"}}";
        assertTrue(exec("addOrUpdate", "[" + plain + ",\"u1\",\"t1\"]").contains(OK));
        assertTrue(exec("remove", "[\"plain\"]").contains(OK));
        assertTrue(exec("getAll", "[]").contains(",[[]],"));
    }

    @Test
    public void transitionPostsNotificationAndDropsFenceWhenAsked() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        add("keep", "u1", 0);
        add("once", "u1", 1);
        // Both fences have transitionType 3, so the enter on "keep" and the exit on "once" both
        // fire.
        assertTrue(client().reportTransition("keep", Geofence.GEOFENCE_TRANSITION_ENTER));
        assertTrue(client().reportTransition("once", Geofence.GEOFENCE_TRANSITION_EXIT));
        // Runs the work posted by the transitions, which is where the notifications are posted and
        // "once" is dropped.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        String titles = posted.get(0).extras.getString(Notification.EXTRA_TITLE) + posted.get(1).extras.getString(Notification.EXTRA_TITLE);
        assertTrue(titles.contains("Visit keep") && titles.contains("Visit once"));
        // Only "once" has deleteWatchPoint 1, so it alone leaves both the client and the store.
        assertEquals(Set.of("keep"), client().getWatchedIds());
        assertFalse(exec("getAll", "[]").contains("once"));
    }

    @Test
    public void bootReRegistersStoredFences() {
        // Fences are written straight into the store, so the client watches nothing until the boot
        // broadcast registers them.
        GeoStore.get(app).addOrUpdate(GeoNotification.fromJson(fence("fenceA", 0)));
        GeoStore.get(app).addOrUpdate(GeoNotification.fromJson(fence("fenceB", 1)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver registers every stored fence, including fenceB, whose deleteWatchPoint
        // is 1.
        assertEquals(Set.of("fenceA", "fenceB"), client().getWatchedIds());
    }
}
