package io.cydeto.nkscripting;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        /**
         * The font used to render the text.
         */
        public static final int font = 0x7f020005;
        /**
         * The authority of the Font Provider to be used for the request.
         */
        public static final int fontProviderAuthority = 0x7f020006;
        /**
         * The sets of hashes for the certificates to be used to validate the Font Provider.
         */
        public static final int fontProviderCerts = 0x7f020007;
        /**
         * The strategy to be used when fetching the font.
         */
        public static final int fontProviderFetchStrategy = 0x7f020008;
        /**
         * The amount of time that the fetch can take in milliseconds.
         */
        public static final int fontProviderFetchTimeout = 0x7f020009;
        /**
         * The package of the Font Provider to be used for the request.
         */
        public static final int fontProviderPackage = 0x7f02000a;
        /**
         * The query to be sent over to the Font Provider.
         */
        public static final int fontProviderQuery = 0x7f02000b;
        /**
         * The style of the specified font.
         */
        public static final int fontStyle = 0x7f02000c;
        /**
         * The weight of the specified font.
         */
        public static final int fontWeight = 0x7f02000e;
    }
    public static final class color {
        private color() {}
        public static final int Blue = 0x7f040001;
        public static final int contents_text = 0x7f04000e;
        public static final int dialog_separator = 0x7f04000f;
        public static final int green = 0x7f040011;
        public static final int notification_action_color_filter = 0x7f040012;
        public static final int notification_icon_bg_color = 0x7f040013;
        public static final int ripple_material_light = 0x7f04001b;
        public static final int secondary_text_default_material_light = 0x7f04001d;
        public static final int white = 0x7f040022;
    }
    public static final class dimen {
        private dimen() {}
        public static final int compat_button_inset_horizontal_material = 0x7f050005;
        public static final int compat_button_inset_vertical_material = 0x7f050006;
        public static final int compat_button_padding_horizontal_material = 0x7f050007;
        public static final int compat_button_padding_vertical_material = 0x7f050008;
        public static final int compat_control_corner_material = 0x7f050009;
        public static final int dialog_padding = 0x7f05000d;
        public static final int dialog_text = 0x7f05000e;
        public static final int dialog_title_text = 0x7f05000f;
        public static final int notification_action_icon_size = 0x7f050011;
        public static final int notification_action_text_size = 0x7f050012;
        public static final int notification_big_circle_margin = 0x7f050013;
        public static final int notification_content_margin_start = 0x7f050014;
        public static final int notification_large_icon_height = 0x7f050015;
        public static final int notification_large_icon_width = 0x7f050016;
        public static final int notification_main_column_padding_top = 0x7f050017;
        public static final int notification_media_narrow_margin = 0x7f050018;
        public static final int notification_right_icon_size = 0x7f050019;
        public static final int notification_right_side_padding_top = 0x7f05001a;
        public static final int notification_small_icon_background_padding = 0x7f05001b;
        public static final int notification_small_icon_size_as_large = 0x7f05001c;
        public static final int notification_subtext_size = 0x7f05001d;
        public static final int notification_top_pad = 0x7f05001e;
        public static final int notification_top_pad_large_text = 0x7f05001f;
        public static final int radius = 0x7f050020;
        public static final int seperator_thickness = 0x7f050022;
        public static final int standard_padding = 0x7f050024;
    }
    public static final class drawable {
        private drawable() {}
        public static final int dialog_background = 0x7f060019;
        public static final int notification_action_background = 0x7f06002a;
        public static final int notification_bg = 0x7f06002b;
        public static final int notification_bg_low = 0x7f06002c;
        public static final int notification_bg_low_normal = 0x7f06002d;
        public static final int notification_bg_low_pressed = 0x7f06002e;
        public static final int notification_bg_normal = 0x7f06002f;
        public static final int notification_bg_normal_pressed = 0x7f060030;
        public static final int notification_icon_background = 0x7f060031;
        public static final int notification_template_icon_bg = 0x7f060032;
        public static final int notification_template_icon_low_bg = 0x7f060033;
        public static final int notification_tile_bg = 0x7f060034;
        public static final int notify_panel_notification_icon_bg = 0x7f060035;
    }
    public static final class id {
        private id() {}
        public static final int action_container = 0x7f080001;
        public static final int action_divider = 0x7f080002;
        public static final int action_image = 0x7f080003;
        public static final int action_text = 0x7f080004;
        public static final int actions = 0x7f080005;
        public static final int async = 0x7f080009;
        public static final int blocking = 0x7f08000e;
        public static final int btn_ok = 0x7f080015;
        public static final int chronometer = 0x7f08001f;
        public static final int forever = 0x7f080036;
        public static final int icon = 0x7f080040;
        public static final int icon_group = 0x7f080041;
        public static final int info = 0x7f080047;
        public static final int italic = 0x7f080048;
        public static final int line1 = 0x7f08004d;
        public static final int line3 = 0x7f08004e;
        public static final int normal = 0x7f080056;
        public static final int notification_background = 0x7f080057;
        public static final int notification_main_column = 0x7f080058;
        public static final int notification_main_column_container = 0x7f080059;
        public static final int right_icon = 0x7f080068;
        public static final int right_side = 0x7f080069;
        public static final int text = 0x7f080079;
        public static final int text2 = 0x7f08007a;
        public static final int time = 0x7f08007c;
        public static final int title = 0x7f08007e;
        public static final int tv_msg = 0x7f080081;
        public static final int tv_title = 0x7f080082;
    }
    public static final class integer {
        private integer() {}
        public static final int status_bar_notification_info_maxnum = 0x7f090002;
    }
    public static final class layout {
        private layout() {}
        public static final int dialog_custom_storage_permission = 0x7f0a0005;
        public static final int notification_action = 0x7f0a000c;
        public static final int notification_action_tombstone = 0x7f0a000d;
        public static final int notification_template_custom_big = 0x7f0a0014;
        public static final int notification_template_icon_group = 0x7f0a0015;
        public static final int notification_template_part_chronometer = 0x7f0a0019;
        public static final int notification_template_part_time = 0x7f0a001a;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0e0004;
        public static final int camera_access_reason = 0x7f0e0022;
        public static final int camera_access_title = 0x7f0e0023;
        public static final int notification_access_reason = 0x7f0e0087;
        public static final int notification_access_title = 0x7f0e0088;
        public static final int ok = 0x7f0e008a;
        public static final int permission_allow = 0x7f0e008c;
        public static final int permission_dont_allow = 0x7f0e008d;
        public static final int photo_media_access_reason = 0x7f0e008e;
        public static final int photo_media_access_title = 0x7f0e008f;
        public static final int status_bar_notification_info_overflow = 0x7f0e00c5;
        public static final int storage_permission_content = 0x7f0e00c6;
        public static final int storage_permission_title = 0x7f0e00c7;
    }
    public static final class style {
        private style() {}
        public static final int TextAppearance_Compat_Notification = 0x7f0f0000;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0f0001;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f0003;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0006;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0008;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0f000c;
        public static final int Widget_Compat_NotificationActionText = 0x7f0f000d;
    }
    public static final class styleable {
        private styleable() {}
        /**
         * Attributes that can be used with a FontFamily.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderAuthority io.cydeto.nkscripting:fontProviderAuthority}</code></td><td>The authority of the Font Provider to be used for the request.</td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderCerts io.cydeto.nkscripting:fontProviderCerts}</code></td><td>The sets of hashes for the certificates to be used to validate the Font Provider.</td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy io.cydeto.nkscripting:fontProviderFetchStrategy}</code></td><td>The strategy to be used when fetching the font.</td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout io.cydeto.nkscripting:fontProviderFetchTimeout}</code></td><td>The amount of time that the fetch can take in milliseconds.</td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderPackage io.cydeto.nkscripting:fontProviderPackage}</code></td><td>The package of the Font Provider to be used for the request.</td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderQuery io.cydeto.nkscripting:fontProviderQuery}</code></td><td>The query to be sent over to the Font Provider.</td></tr>
         * </table>
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            0x7f020006, 0x7f020007, 0x7f020008, 0x7f020009,
            0x7f02000a, 0x7f02000b
        };
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderAuthority}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderAuthority
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderCerts}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderCerts
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderFetchStrategy}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderFetchStrategy
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderFetchTimeout}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderFetchTimeout
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderPackage}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderPackage
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontProviderQuery}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name io.cydeto.nkscripting:fontProviderQuery
         */
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Attributes that can be used with a FontFamilyFont.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontVariationSettings android:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_ttcIndex android:ttcIndex}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_font io.cydeto.nkscripting:font}</code></td><td>The font used to render the text.</td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontStyle io.cydeto.nkscripting:fontStyle}</code></td><td>The style of the specified font.</td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontVariationSettings io.cydeto.nkscripting:fontVariationSettings}</code></td><td>The variation settings to be applied to the font.</td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontWeight io.cydeto.nkscripting:fontWeight}</code></td><td>The weight of the specified font.</td></tr>
         * <tr><td><code>{@link #FontFamilyFont_ttcIndex io.cydeto.nkscripting:ttcIndex}</code></td><td></td></tr>
         * </table>
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f020005, 0x7f02000c, 0x7f02000d,
            0x7f02000e, 0x7f02001a
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name io.cydeto.nkscripting:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name io.cydeto.nkscripting:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * <p>This symbol is the offset where the io.cydeto.nkscripting:fontVariationSettings
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name io.cydeto.nkscripting:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * <p>This symbol is the offset where the {@link io.cydeto.nkscripting.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name io.cydeto.nkscripting:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * <p>This symbol is the offset where the io.cydeto.nkscripting:ttcIndex
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name io.cydeto.nkscripting:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
