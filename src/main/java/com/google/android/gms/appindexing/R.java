package com.google.android.gms.appindexing;

public final class R {
    public static final class styleable {
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public styleable() {
        }

        static {
            LoadingImageView = new int[]{attr.circleCrop, attr.imageAspectRatio, attr.imageAspectRatioAdjust};
            SignInButton = new int[]{attr.buttonSize, attr.colorScheme, attr.scopeUris};
        }
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131492898;
        public static final int auth_google_play_services_client_google_display_name = 2131492899;
        public static final int common_google_play_services_api_unavailable_text = 2131492902;
        public static final int common_google_play_services_enable_button = 2131492903;
        public static final int common_google_play_services_enable_text = 2131492904;
        public static final int common_google_play_services_enable_title = 2131492905;
        public static final int common_google_play_services_install_button = 2131492906;
        public static final int common_google_play_services_install_text_phone = 2131492907;
        public static final int common_google_play_services_install_text_tablet = 2131492908;
        public static final int common_google_play_services_install_title = 2131492909;
        public static final int common_google_play_services_invalid_account_text = 2131492910;
        public static final int common_google_play_services_invalid_account_title = 2131492911;
        public static final int common_google_play_services_network_error_text = 2131492912;
        public static final int common_google_play_services_network_error_title = 2131492913;
        public static final int common_google_play_services_notification_ticker = 2131492914;
        public static final int common_google_play_services_restricted_profile_text = 2131492915;
        public static final int common_google_play_services_restricted_profile_title = 2131492916;
        public static final int common_google_play_services_sign_in_failed_text = 2131492917;
        public static final int common_google_play_services_sign_in_failed_title = 2131492918;
        public static final int common_google_play_services_unknown_issue = 2131492919;
        public static final int common_google_play_services_unsupported_text = 2131492920;
        public static final int common_google_play_services_unsupported_title = 2131492921;
        public static final int common_google_play_services_update_button = 2131492922;
        public static final int common_google_play_services_update_text = 2131492923;
        public static final int common_google_play_services_update_title = 2131492924;
        public static final int common_google_play_services_updating_text = 2131492925;
        public static final int common_google_play_services_updating_title = 2131492926;
        public static final int common_google_play_services_wear_update_text = 2131492927;
        public static final int common_open_on_phone = 2131492928;
        public static final int common_signin_button_text = 2131492929;
        public static final int common_signin_button_text_long = 2131492930;

        public string() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230726;

        public integer() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131165213;
        public static final int adjust_width = 2131165214;
        public static final int auto = 2131165218;
        public static final int dark = 2131165298;
        public static final int icon_only = 2131165352;
        public static final int light = 2131165369;
        public static final int none = 2131165388;
        public static final int normal = 2131165389;
        public static final int standard = 2131165447;
        public static final int wide = 2131165519;
        public static final int wrap_content = 2131165521;

        public id() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099731;
        public static final int common_google_signin_btn_icon_dark = 2131099732;
        public static final int common_google_signin_btn_icon_dark_disabled = 2131099733;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099734;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099735;
        public static final int common_google_signin_btn_icon_dark_pressed = 2131099736;
        public static final int common_google_signin_btn_icon_light = 2131099737;
        public static final int common_google_signin_btn_icon_light_disabled = 2131099738;
        public static final int common_google_signin_btn_icon_light_focused = 2131099739;
        public static final int common_google_signin_btn_icon_light_normal = 2131099740;
        public static final int common_google_signin_btn_icon_light_pressed = 2131099741;
        public static final int common_google_signin_btn_text_dark = 2131099742;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099743;
        public static final int common_google_signin_btn_text_dark_focused = 2131099744;
        public static final int common_google_signin_btn_text_dark_normal = 2131099745;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099746;
        public static final int common_google_signin_btn_text_light = 2131099747;
        public static final int common_google_signin_btn_text_light_disabled = 2131099748;
        public static final int common_google_signin_btn_text_light_focused = 2131099749;
        public static final int common_google_signin_btn_text_light_normal = 2131099750;
        public static final int common_google_signin_btn_text_light_pressed = 2131099751;
        public static final int common_ic_googleplayservices = 2131099752;
        public static final int common_plus_signin_btn_icon_dark = 2131099753;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2131099754;
        public static final int common_plus_signin_btn_icon_dark_focused = 2131099755;
        public static final int common_plus_signin_btn_icon_dark_normal = 2131099756;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2131099757;
        public static final int common_plus_signin_btn_icon_light = 2131099758;
        public static final int common_plus_signin_btn_icon_light_disabled = 2131099759;
        public static final int common_plus_signin_btn_icon_light_focused = 2131099760;
        public static final int common_plus_signin_btn_icon_light_normal = 2131099761;
        public static final int common_plus_signin_btn_icon_light_pressed = 2131099762;
        public static final int common_plus_signin_btn_text_dark = 2131099763;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131099764;
        public static final int common_plus_signin_btn_text_dark_focused = 2131099765;
        public static final int common_plus_signin_btn_text_dark_normal = 2131099766;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131099767;
        public static final int common_plus_signin_btn_text_light = 2131099768;
        public static final int common_plus_signin_btn_text_light_disabled = 2131099769;
        public static final int common_plus_signin_btn_text_light_focused = 2131099770;
        public static final int common_plus_signin_btn_text_light_normal = 2131099771;
        public static final int common_plus_signin_btn_text_light_pressed = 2131099772;

        public drawable() {
        }
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2130968615;
        public static final int common_google_signin_btn_text_dark = 2130968616;
        public static final int common_google_signin_btn_text_dark_default = 2130968617;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968618;
        public static final int common_google_signin_btn_text_dark_focused = 2130968619;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968620;
        public static final int common_google_signin_btn_text_light = 2130968621;
        public static final int common_google_signin_btn_text_light_default = 2130968622;
        public static final int common_google_signin_btn_text_light_disabled = 2130968623;
        public static final int common_google_signin_btn_text_light_focused = 2130968624;
        public static final int common_google_signin_btn_text_light_pressed = 2130968625;
        public static final int common_plus_signin_btn_text_dark = 2130968626;
        public static final int common_plus_signin_btn_text_dark_default = 2130968627;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130968628;
        public static final int common_plus_signin_btn_text_dark_focused = 2130968629;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130968630;
        public static final int common_plus_signin_btn_text_light = 2130968631;
        public static final int common_plus_signin_btn_text_light_default = 2130968632;
        public static final int common_plus_signin_btn_text_light_disabled = 2130968633;
        public static final int common_plus_signin_btn_text_light_focused = 2130968634;
        public static final int common_plus_signin_btn_text_light_pressed = 2130968635;

        public color() {
        }
    }

    public static final class attr {
        public static final int buttonSize = 2130837569;
        public static final int circleCrop = 2130837576;
        public static final int colorScheme = 2130837592;
        public static final int imageAspectRatio = 2130837649;
        public static final int imageAspectRatioAdjust = 2130837650;
        public static final int scopeUris = 2130837757;

        public attr() {
        }
    }
}
