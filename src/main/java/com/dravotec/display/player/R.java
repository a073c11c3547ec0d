package com.dravotec.display.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034114;
        public static int gold = 2131034124;
        public static int gold_soft = 2131034125;
        public static int ic_launcher_background = 2131034126;
        public static int splash_background = 2131034185;
        public static int white = 2131034188;

        private color() {
        }
    }

    public static final class drawable {
        public static int landing_logo = 2131165272;
        public static int logo = 2131165323;
        public static int splash_screen = 2131165337;
        public static int splash_window = 2131165338;
        public static int tv_banner = 2131165339;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755009;
        public static int disabled_title = 2131755021;
        public static int setup_api_hint = 2131755179;
        public static int setup_connect = 2131755180;
        public static int setup_hint = 2131755181;
        public static int setup_subtitle = 2131755182;
        public static int setup_title = 2131755183;
        public static int waiting_message = 2131755190;
        public static int waiting_subtitle = 2131755191;
        public static int waiting_title = 2131755192;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VMDisplayPlayer = 2131820624;
        public static int Theme_VMDisplayPlayer_Fullscreen = 2131820625;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin = 2132017152;
        public static int file_provider_paths = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
