/*
 * Launches Aurora through AppRun, with ShortcutUtil reset as in a fresh process, and checks the
 * dynamic shortcuts it leaves. There must be exactly two, offline first and then online, each with
 * its id, labels and deep-link URI, and each must resolve to the Aurora activity. AppRun.close
 * runs after each test.
 */
package com.sap.shortcutitems;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.sap.cloud4custex.AppRun;
import com.sap.cloud4custex.Aurora;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShortcutUtilTest {

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void launchingAuroraLeavesOfflineAndOnlineShortcuts() {
        // Clearing the singleton makes the launch register the shortcuts again instead of reusing
        // an earlier instance's state.
        ReflectionHelpers.setStaticField(ShortcutUtil.class, "instance", null); // a fresh process
        Aurora aurora = AppRun.launch();

        List<ShortcutInfo> shortcuts = aurora.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        String[][] expected = {
                {"shortcut_offline", "Offline", "Switch to offline mode", "c4cex://switchAppMode?mode=offline"},
                {"shortcut_online", "Online", "Switch to online mode", "c4cex://switchAppMode?mode=online"}};
        // Indexes the expected rows by position, so the order of getDynamicShortcuts is part of
        // what is checked.
        for (int i = 0; i < 2; i++) {
            ShortcutInfo shortcut = shortcuts.get(i);
            assertEquals(expected[i][0], shortcut.getId());
            assertEquals(expected[i][1], shortcut.getShortLabel().toString());
            assertEquals(expected[i][2], shortcut.getLongLabel().toString());
            assertEquals(expected[i][3], shortcut.getIntent().getDataString());
            // a tap on the shortcut opens Aurora
            assertEquals(Aurora.class.getName(),
                    aurora.getPackageManager().resolveActivity(shortcut.getIntent(), 0).activityInfo.name);
        }
    }
}
