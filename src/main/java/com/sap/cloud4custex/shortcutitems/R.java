package com.sap.cloud4custex.shortcutitems;

/**
 * R defines resource.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int OfflineShortcut = 0x7f0e0000;

        public static final int OnlineShortcut = 0x7f0e0001;

        public static final int app_name = 0x7f0e0004;

        public static final int offlineshortcut_shortlabel = 0x7f0e0089;

        public static final int onlineshortcut_shortlabel = 0x7f0e008b;
    }

    public static final class xml {
        private xml() {
        }

        public static final int shortcuts = 0x7f110009;
    }
}
