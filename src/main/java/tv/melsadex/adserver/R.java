package tv.melsadex.adserver;

public final class R {
    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton;
        
        static {
            LoadingImageView = new int[] { 2130837572, 2130837630, 2130837631 };
            SignInButton = new int[] { 2130837565, 2130837586, 2130837685 };
        }
    }
    
    public static final class string {
        public static final int common_google_play_services_enable_button = 2131558440;
        public static final int common_google_play_services_enable_text = 2131558441;
        public static final int common_google_play_services_enable_title = 2131558442;
        public static final int common_google_play_services_install_button = 2131558443;
        public static final int common_google_play_services_install_title = 2131558445;
        public static final int common_google_play_services_notification_ticker = 2131558446;
        public static final int common_google_play_services_unknown_issue = 2131558447;
        public static final int common_google_play_services_unsupported_text = 2131558448;
        public static final int common_google_play_services_update_button = 2131558449;
        public static final int common_google_play_services_update_text = 2131558450;
        public static final int common_google_play_services_update_title = 2131558451;
        public static final int common_google_play_services_updating_text = 2131558452;
        public static final int common_google_play_services_wear_update_text = 2131558453;
        public static final int common_open_on_phone = 2131558454;
        public static final int common_signin_button_text = 2131558455;
        public static final int common_signin_button_text_long = 2131558456;
    }
    
    public static final class integer {
        public static final int google_play_services_version = 2131230723;
    }
    
    public static final class id {
        public static final int adjust_height = 2131165229;
        public static final int adjust_width = 2131165230;
        public static final int auto = 2131165240;
        public static final int dark = 2131165253;
        public static final int icon_only = 2131165272;
        public static final int light = 2131165288;
        public static final int none = 2131165302;
        public static final int standard = 2131165345;
        public static final int wide = 2131165430;
    }
    
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099749;
        public static final int common_google_signin_btn_icon_dark = 2131099750;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099751;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099752;
        public static final int common_google_signin_btn_icon_light = 2131099755;
        public static final int common_google_signin_btn_icon_light_focused = 2131099756;
        public static final int common_google_signin_btn_icon_light_normal = 2131099757;
        public static final int common_google_signin_btn_text_dark = 2131099759;
        public static final int common_google_signin_btn_text_dark_focused = 2131099760;
        public static final int common_google_signin_btn_text_dark_normal = 2131099761;
        public static final int common_google_signin_btn_text_light = 2131099764;
        public static final int common_google_signin_btn_text_light_focused = 2131099765;
        public static final int common_google_signin_btn_text_light_normal = 2131099766;
    }
    
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968631;
        public static final int common_google_signin_btn_text_dark_default = 2130968632;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968633;
        public static final int common_google_signin_btn_text_dark_focused = 2130968634;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968635;
        public static final int common_google_signin_btn_text_light = 2130968636;
        public static final int common_google_signin_btn_text_light_default = 2130968637;
        public static final int common_google_signin_btn_text_light_disabled = 2130968638;
        public static final int common_google_signin_btn_text_light_focused = 2130968639;
        public static final int common_google_signin_btn_text_light_pressed = 2130968640;
    }
    
    public static final class attr {
        public static final int buttonSize = 2130837565;
        public static final int circleCrop = 2130837572;
        public static final int colorScheme = 2130837586;
        public static final int imageAspectRatio = 2130837630;
        public static final int imageAspectRatioAdjust = 2130837631;
        public static final int scopeUris = 2130837685;
    }
}
