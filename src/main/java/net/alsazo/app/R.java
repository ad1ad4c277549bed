package net.alsazo.app;

public final class R {
    private R() { }

    public static final class color {
        public static int farm_icon_background = 2130837517;
        private color() { }
    }

    public static final class drawable {
        public static int ic_farm = 2130968597;
        public static int ic_farm_foreground = 2130968598;
        public static int ic_farm_monochrome = 2130968599;
        public static int ic_location_notification = 2130968600;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int project_id = 2131361815;
        public static int update_shortcut = 2131361817;
        private string() { }
    }

    public static final class xml {
        public static int shortcuts = 2131558400;
        private xml() { }
    }
}
