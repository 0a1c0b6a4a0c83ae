/*
 * Publishes two dynamic launcher shortcuts that open the app through a custom-scheme view intent,
 * one asking for offline mode and one for online mode. One lazily created instance keeps the
 * context it was first given and, only on API 25 and above, the system shortcut manager;
 * createShortcut does nothing when that manager is absent.
 */
package com.sap.shortcutitems;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;

import com.sap.cloud4custex.shortcutitems.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutUtil {

    private static ShortcutUtil instance;

    //private constructor for singleton
    private ShortcutUtil(Context cordovaContext) {
        this.context = cordovaContext;
        // ShortcutManager exists only from N_MR1 (API 25); on older devices the field stays null,
        // which makes createShortcut a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.shortcutManager = (ShortcutManager) cordovaContext.getSystemService(Context.SHORTCUT_SERVICE);
        }
    }

    public static ShortcutUtil get(Context context) {
        // Later calls ignore their context argument and reuse the one from the first call.
        if (instance == null) instance = new ShortcutUtil(context);
        return instance;
    }

    public void createShortcut() {
        if (shortcutManager != null) {
            ShortcutInfo offlineModeShortcut = new ShortcutInfo.Builder(context, "shortcut_offline")
                    .setShortLabel(this.context.getString(R.string.offlineshortcut_shortlabel))
                    .setLongLabel(this.context.getString(R.string.OfflineShortcut))
                    .setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("c4cex://switchAppMode?mode=offline")))
                    .build();
            ShortcutInfo onlineModeShortcut = new ShortcutInfo.Builder(context, "shortcut_online")
                    .setShortLabel(this.context.getString(R.string.onlineshortcut_shortlabel))
                    .setLongLabel(this.context.getString(R.string.OnlineShortcut))
                    .setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("c4cex://switchAppMode?mode=online")))
                    .build();
            List<ShortcutInfo> list = new ArrayList<>();
            list.add(offlineModeShortcut);
            list.add(onlineModeShortcut);
            // setDynamicShortcuts replaces any dynamic shortcuts already published, so repeated
            // calls leave exactly these two.
            shortcutManager.setDynamicShortcuts(list);
        }
    }

    private Context context;
    private ShortcutManager shortcutManager = null;

}
