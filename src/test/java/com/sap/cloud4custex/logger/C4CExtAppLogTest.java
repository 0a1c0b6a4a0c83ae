/*
 * Checks how logger initialization asks for permissions. Under the zh-rCN locale, it first shows
 * explanation dialogs, each of whose OK buttons requests one group of permissions, and it shows
 * these only on the first start. Under other locales, it requests C4CExtAppLog.permissions() at
 * once with no dialog. started builds a resumed activity and initializes the logger on it. confirm
 * checks the latest dialog's title, clicks OK and returns what was then requested.
 */
package com.sap.cloud4custex.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sap.cloud4custex.Application;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class C4CExtAppLogTest {

    private static Activity started() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application.initC4CExtAppLogger(activity);
        return activity;
    }

    /** Shows the dialog's title and presses its OK; returns the permissions then requested. */
    private static String[] confirm(Activity activity, int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every request, with or without a dialog, uses the same request code.
        assertEquals(C4CExtAppLog.LOGGER_INITIALIZATION_PERMISSION_REQ_CODE, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaExplainsOnceThenOkRequests() {
        Activity activity = started();
        // Nothing is requested until the user confirms the first dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                confirm(activity, R.string.notification_access_title));
        // The photo and media dialog appears only after 7 s of posted main-looper work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO}, confirm(activity, R.string.photo_media_access_title));

        int shown = ShadowDialog.getShownDialogs().size();
        // A second start in the same process shows no new dialog and requests every permission at
        // once, so the explanations are given only once.
        Activity next = started();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertArrayEquals(C4CExtAppLog.permissions(), shadowOf(next).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void elsewhereRequestsAtOnce() {
        Activity activity = started();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(C4CExtAppLog.permissions(), request.requestedPermissions);
        assertEquals(C4CExtAppLog.LOGGER_INITIALIZATION_PERMISSION_REQ_CODE, request.requestCode);
    }
}
