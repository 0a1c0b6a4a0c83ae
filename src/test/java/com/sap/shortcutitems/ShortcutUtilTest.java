package com.sap.shortcutitems;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcutUtilTest {

    @Test
    public void leavesOfflineAndOnlineShortcuts() {
        ReflectionHelpers.setStaticField(ShortcutUtil.class, "instance", null); // a fresh process
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShortcutUtil.get(activity).createShortcut(); // as Aurora's onCreate does

        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        String[][] expected = {
                {"shortcut_offline", "Offline", "Switch to offline mode", "c4cex://switchAppMode?mode=offline"},
                {"shortcut_online", "Online", "Switch to online mode", "c4cex://switchAppMode?mode=online"}};
        for (int i = 0; i < 2; i++) {
            ShortcutInfo shortcut = shortcuts.get(i);
            assertEquals(expected[i][0], shortcut.getId());
            assertEquals(expected[i][1], shortcut.getShortLabel().toString());
            assertEquals(expected[i][2], shortcut.getLongLabel().toString());
            assertEquals(expected[i][3], shortcut.getIntent().getDataString());
        }
    }
}
