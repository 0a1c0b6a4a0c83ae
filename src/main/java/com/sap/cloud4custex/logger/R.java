package com.sap.cloud4custex.logger;

@SuppressWarnings("all")
public final class R {

    private R() {
    }

    public static final class attr {

        public static final int font = 2130837509;
        public static final int fontProviderAuthority = 2130837510;
        public static final int fontProviderCerts = 2130837511;
        public static final int fontProviderFetchStrategy = 2130837512;
        public static final int fontProviderFetchTimeout = 2130837513;
        public static final int fontProviderPackage = 2130837514;
        public static final int fontProviderQuery = 2130837515;
        public static final int fontStyle = 2130837516;
        public static final int fontWeight = 2130837518;

        private attr() {
        }
    }

    public static final class color {

        public static final int Blue = 2130968577;
        public static final int contents_text = 2130968590;
        public static final int dialog_separator = 2130968591;
        public static final int green = 2130968593;
        public static final int notification_action_color_filter = 2130968594;
        public static final int notification_icon_bg_color = 2130968595;
        public static final int ripple_material_light = 2130968603;
        public static final int secondary_text_default_material_light = 2130968605;
        public static final int white = 2130968610;

        private color() {
        }
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131034117;
        public static final int compat_button_inset_vertical_material = 2131034118;
        public static final int compat_button_padding_horizontal_material = 2131034119;
        public static final int compat_button_padding_vertical_material = 2131034120;
        public static final int compat_control_corner_material = 2131034121;
        public static final int dialog_padding = 2131034125;
        public static final int dialog_text = 2131034126;
        public static final int dialog_title_text = 2131034127;
        public static final int notification_action_icon_size = 2131034129;
        public static final int notification_action_text_size = 2131034130;
        public static final int notification_big_circle_margin = 2131034131;
        public static final int notification_content_margin_start = 2131034132;
        public static final int notification_large_icon_height = 2131034133;
        public static final int notification_large_icon_width = 2131034134;
        public static final int notification_main_column_padding_top = 2131034135;
        public static final int notification_media_narrow_margin = 2131034136;
        public static final int notification_right_icon_size = 2131034137;
        public static final int notification_right_side_padding_top = 2131034138;
        public static final int notification_small_icon_background_padding = 2131034139;
        public static final int notification_small_icon_size_as_large = 2131034140;
        public static final int notification_subtext_size = 2131034141;
        public static final int notification_top_pad = 2131034142;
        public static final int notification_top_pad_large_text = 2131034143;
        public static final int radius = 2131034144;
        public static final int seperator_thickness = 2131034146;
        public static final int standard_padding = 2131034148;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int dialog_background = 2131099673;
        public static final int notification_action_background = 2131099690;
        public static final int notification_bg = 2131099691;
        public static final int notification_bg_low = 2131099692;
        public static final int notification_bg_low_normal = 2131099693;
        public static final int notification_bg_low_pressed = 2131099694;
        public static final int notification_bg_normal = 2131099695;
        public static final int notification_bg_normal_pressed = 2131099696;
        public static final int notification_icon_background = 2131099697;
        public static final int notification_template_icon_bg = 2131099698;
        public static final int notification_template_icon_low_bg = 2131099699;
        public static final int notification_tile_bg = 2131099700;
        public static final int notify_panel_notification_icon_bg = 2131099701;

        private drawable() {
        }
    }

    public static final class id {

        public static final int action_container = 2131230721;
        public static final int action_divider = 2131230722;
        public static final int action_image = 2131230723;
        public static final int action_text = 2131230724;
        public static final int actions = 2131230725;
        public static final int async = 2131230729;
        public static final int blocking = 2131230734;
        public static final int btn_ok = 2131230741;
        public static final int chronometer = 2131230751;
        public static final int forever = 2131230774;
        public static final int icon = 2131230784;
        public static final int icon_group = 2131230785;
        public static final int info = 2131230791;
        public static final int italic = 2131230792;
        public static final int line1 = 2131230797;
        public static final int line3 = 2131230798;
        public static final int normal = 2131230806;
        public static final int notification_background = 2131230807;
        public static final int notification_main_column = 2131230808;
        public static final int notification_main_column_container = 2131230809;
        public static final int right_icon = 2131230824;
        public static final int right_side = 2131230825;
        public static final int text = 2131230841;
        public static final int text2 = 2131230842;
        public static final int time = 2131230844;
        public static final int title = 2131230846;
        public static final int tv_msg = 2131230849;
        public static final int tv_title = 2131230850;

        private id() {
        }
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131296258;

        private integer() {
        }
    }

    public static final class layout {

        public static final int dialog_custom_storage_permission = 2131361797;
        public static final int notification_action = 2131361804;
        public static final int notification_action_tombstone = 2131361805;
        public static final int notification_template_custom_big = 2131361812;
        public static final int notification_template_icon_group = 2131361813;
        public static final int notification_template_part_chronometer = 2131361817;
        public static final int notification_template_part_time = 2131361818;

        private layout() {
        }
    }

    public static final class string {

        public static final int app_name = 2131623940;
        public static final int camera_access_reason = 2131623970;
        public static final int camera_access_title = 2131623971;
        public static final int notification_access_reason = 2131624071;
        public static final int notification_access_title = 2131624072;
        public static final int ok = 2131624074;
        public static final int permission_allow = 2131624076;
        public static final int permission_dont_allow = 2131624077;
        public static final int photo_media_access_reason = 2131624078;
        public static final int photo_media_access_title = 2131624079;
        public static final int status_bar_notification_info_overflow = 2131624133;
        public static final int storage_permission_content = 2131624134;
        public static final int storage_permission_title = 2131624135;

        private string() {
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131689472;
        public static final int TextAppearance_Compat_Notification_Info = 2131689473;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689475;
        public static final int TextAppearance_Compat_Notification_Time = 2131689478;
        public static final int TextAppearance_Compat_Notification_Title = 2131689480;
        public static final int Widget_Compat_NotificationActionContainer = 2131689484;
        public static final int Widget_Compat_NotificationActionText = 2131689485;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] FontFamily = {2130837510, 2130837511, 2130837512, 2130837513, 2130837514, 2130837515};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837509, 2130837516, 2130837517, 2130837518, 2130837530};
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }

}
