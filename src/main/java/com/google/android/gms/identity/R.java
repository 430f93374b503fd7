package com.google.android.gms.identity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7f01001d;
        public static final int imageAspectRatio = 0x7f01001c;
        public static final int imageAspectRatioAdjust = 0x7f01001b;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 0x7f08009c;
        public static final int common_signin_btn_dark_text_default = 0x7f08009d;
        public static final int common_signin_btn_dark_text_disabled = 0x7f08009e;
        public static final int common_signin_btn_dark_text_focused = 0x7f08009f;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0800a0;
        public static final int common_signin_btn_default_background = 0x7f0800a1;
        public static final int common_signin_btn_light_text_default = 0x7f0800a2;
        public static final int common_signin_btn_light_text_disabled = 0x7f0800a3;
        public static final int common_signin_btn_light_text_focused = 0x7f0800a4;
        public static final int common_signin_btn_light_text_pressed = 0x7f0800a5;
        public static final int common_signin_btn_text_dark = 0x7f0800a6;
        public static final int common_signin_btn_text_light = 0x7f0800a7;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020010;
        public static final int common_ic_googleplayservices = 0x7f020011;
        public static final int common_signin_btn_icon_dark = 0x7f020012;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f020013;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020014;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020015;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020016;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020017;
        public static final int common_signin_btn_icon_focus_light = 0x7f020018;
        public static final int common_signin_btn_icon_light = 0x7f020019;
        public static final int common_signin_btn_icon_normal_dark = 0x7f02001a;
        public static final int common_signin_btn_icon_normal_light = 0x7f02001b;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f02001c;
        public static final int common_signin_btn_icon_pressed_light = 0x7f02001d;
        public static final int common_signin_btn_text_dark = 0x7f02001e;
        public static final int common_signin_btn_text_disabled_dark = 0x7f02001f;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020020;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f020021;
        public static final int common_signin_btn_text_disabled_light = 0x7f020022;
        public static final int common_signin_btn_text_focus_dark = 0x7f020023;
        public static final int common_signin_btn_text_focus_light = 0x7f020024;
        public static final int common_signin_btn_text_light = 0x7f020025;
        public static final int common_signin_btn_text_normal_dark = 0x7f020026;
        public static final int common_signin_btn_text_normal_light = 0x7f020027;
        public static final int common_signin_btn_text_pressed_dark = 0x7f020028;
        public static final int common_signin_btn_text_pressed_light = 0x7f020029;
    }
    public static final class id {
        public static final int adjust_height = 0x7f0b0000;
        public static final int adjust_width = 0x7f0b0001;
        public static final int none = 0x7f0b0002;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f090004;
    }
    public static final class raw {
    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f060149;
        public static final int auth_google_play_services_client_google_display_name = 0x7f06014a;
        public static final int common_android_wear_notification_needs_update_text = 0x7f060000;
        public static final int common_android_wear_update_text = 0x7f060001;
        public static final int common_android_wear_update_title = 0x7f060002;
        public static final int common_google_play_services_api_unavailable_text = 0x7f060003;
        public static final int common_google_play_services_enable_button = 0x7f060004;
        public static final int common_google_play_services_enable_text = 0x7f060005;
        public static final int common_google_play_services_enable_title = 0x7f060006;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f060007;
        public static final int common_google_play_services_install_button = 0x7f060008;
        public static final int common_google_play_services_install_text_phone = 0x7f060009;
        public static final int common_google_play_services_install_text_tablet = 0x7f06000a;
        public static final int common_google_play_services_install_title = 0x7f06000b;
        public static final int common_google_play_services_invalid_account_text = 0x7f06000c;
        public static final int common_google_play_services_invalid_account_title = 0x7f06000d;
        public static final int common_google_play_services_needs_enabling_title = 0x7f06000e;
        public static final int common_google_play_services_network_error_text = 0x7f06000f;
        public static final int common_google_play_services_network_error_title = 0x7f060010;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f060011;
        public static final int common_google_play_services_notification_ticker = 0x7f060012;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f060013;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f060014;
        public static final int common_google_play_services_unknown_issue = 0x7f060015;
        public static final int common_google_play_services_unsupported_text = 0x7f060016;
        public static final int common_google_play_services_unsupported_title = 0x7f060017;
        public static final int common_google_play_services_update_button = 0x7f060018;
        public static final int common_google_play_services_update_text = 0x7f060019;
        public static final int common_google_play_services_update_title = 0x7f06001a;
        public static final int common_google_play_services_updating_text = 0x7f06001b;
        public static final int common_google_play_services_updating_title = 0x7f06001c;
        public static final int common_open_on_phone = 0x7f06001d;
        public static final int common_signin_button_text = 0x7f06001e;
        public static final int common_signin_button_text_long = 0x7f06001f;
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f01001b, 0x7f01001c, 0x7f01001d };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
