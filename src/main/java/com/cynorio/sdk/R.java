package com.cynorio.sdk;

public final class R {
    public static final class attr {
        public static final int adSize               = 2130772010;
        public static final int adSizes              = 2130772011;
        public static final int adUnitId             = 2130772012;
        public static final int ambientEnabled       = 2130772091;
        public static final int cameraBearing        = 2130772076;
        public static final int cameraTargetLat      = 2130772077;
        public static final int cameraTargetLng      = 2130772078;
        public static final int cameraTilt           = 2130772079;
        public static final int cameraZoom           = 2130772080;
        public static final int circleCrop           = 2130772074;
        public static final int imageAspectRatio     = 2130772073;
        public static final int imageAspectRatioAdjust  = 2130772072;
        public static final int liteMode             = 2130772081;
        public static final int mapType              = 2130772075;
        public static final int uiCompass            = 2130772082;
        public static final int uiMapToolbar         = 2130772090;
        public static final int uiRotateGestures     = 2130772083;
        public static final int uiScrollGestures     = 2130772084;
        public static final int uiTiltGestures       = 2130772085;
        public static final int uiZoomControls       = 2130772086;
        public static final int uiZoomGestures       = 2130772087;
        public static final int useViewLifecycle     = 2130772088;
        public static final int zOrderOnTop          = 2130772089;
    }

    public static final class color {
        public static final int common_action_bar_splitter  = 2131623968;
    }

    public static final class drawable {
        public static final int             common_full_open_on_phone            = 2130837664;
        public static final int             common_ic_googleplayservices         = 2130837685;
        public static final int             powered_by_google_dark               = 2130837875;
        public static final int             powered_by_google_light              = 2130837876;
    }

    public static final class id {
        public static final int             adjust_height                        = 2131689501;
        public static final int             adjust_width                         = 2131689502;
        public static final int             hybrid                               = 2131689503;
        public static final int             none                                 = 2131689487;
        public static final int             normal                               = 2131689483;
        public static final int             satellite                            = 2131689504;
        public static final int             terrain                              = 2131689505;
    }

    public static final class integer {
        public static final int             google_play_services_version         = 2131558409;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131231064;
        public static final int auth_google_play_services_client_google_display_name = 2131231065;
        public static final int common_android_wear_notification_needs_update_text = 2131230733;
        public static final int common_android_wear_update_text = 2131230734;
        public static final int common_android_wear_update_title = 2131230735;
        public static final int common_google_play_services_api_unavailable_text = 2131230736;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230740;
        public static final int common_google_play_services_install_button = 2131230741;
        public static final int common_google_play_services_install_text_phone = 2131230742;
        public static final int common_google_play_services_install_text_tablet = 2131230743;
        public static final int common_google_play_services_install_title = 2131230744;
        public static final int common_google_play_services_invalid_account_text = 2131230745;
        public static final int common_google_play_services_invalid_account_title = 2131230746;
        public static final int common_google_play_services_needs_enabling_title = 2131230747;
        public static final int common_google_play_services_network_error_text = 2131230748;
        public static final int common_google_play_services_network_error_title = 2131230749;
        public static final int common_google_play_services_notification_needs_update_title = 2131230750;
        public static final int common_google_play_services_notification_ticker = 2131230751;
        public static final int common_google_play_services_sign_in_failed_text = 2131230752;
        public static final int common_google_play_services_sign_in_failed_title = 2131230753;
        public static final int common_google_play_services_unknown_issue = 2131230754;
        public static final int common_google_play_services_unsupported_text = 2131230755;
        public static final int common_google_play_services_unsupported_title = 2131230756;
        public static final int common_google_play_services_update_button = 2131230757;
        public static final int common_google_play_services_update_text = 2131230758;
        public static final int common_google_play_services_update_title = 2131230759;
        public static final int common_google_play_services_updating_text = 2131230760;
        public static final int common_google_play_services_updating_title = 2131230761;
        public static final int common_open_on_phone = 2131230762;
        public static final int common_signin_button_text = 2131230763;
        public static final int common_signin_button_text_long = 2131230764;
        public static final int accept = 2131231063;
        public static final int create_calendar_message = 2131231092;
        public static final int create_calendar_title = 2131231093;
        public static final int decline = 2131231094;
        public static final int store_picture_message = 2131231152;
        public static final int store_picture_title = 2131231153;
    }

    public static final class style {
        public static final int             Theme_IAPTheme                       = 2131427594;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130772010, 2130772011, 2130772012};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130772072, 2130772073, 2130772074};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084, 2130772085, 2130772086, 2130772087, 2130772088, 2130772089, 2130772090, 2130772091};
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }
}
