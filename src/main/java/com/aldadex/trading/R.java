package com.aldadex.trading;

/**
 * R class for AldaDex
 */
public final class R {
    
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int astra_logo = 0x7f040002;
        public static int astra_emblem = 0x7f040000;
        public static int ic_stat_aldadex = 0x7f04001e;
        public static int astra_icon_foreground = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int astra_icon_background = 0x7f020002;
        public static int aldadex_background = 0x7f020003;
        public static int aldadex_gold = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int gcm_defaultSenderId = 0x7f0a0021;
        public static int google_api_key = 0x7f0a0022;
        public static int google_app_id = 0x7f0a0023;
        public static int google_crash_reporting_api_key = 0x7f0a0024;
        public static int google_storage_bucket = 0x7f0a0025;
        public static int project_id = 0x7f0a0063;
    }

    public static final class style {
        private style() {}
        public static int Theme_AldaDex = 0x7f0b000a;
    }

    public static final class raw {
        private raw() {}
        public static int astra_fx_signal_sound = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }
}
