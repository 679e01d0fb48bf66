package com.belriza;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_primary = 2131034145;
        public static int bg_secondary = 2131034146;
        public static int black = 2131034147;
        public static int punabi_blue = 2131034841;
        public static int punabi_yellow = 2131034842;
        public static int purple_200 = 2131034843;
        public static int purple_500 = 2131034844;
        public static int purple_700 = 2131034845;
        public static int teal_200 = 2131034858;
        public static int teal_700 = 2131034859;
        public static int text_light = 2131034860;
        public static int text_muted = 2131034861;
        public static int white = 2131034864;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165322;
    }

    public static final class id {
        private id() {}
        public static int customViewContainer = 2131230856;
        public static int progressBar = 2131231058;
        public static int splashLogo = 2131231125;
        public static int splashTitle = 2131231126;
        public static int swipeRefreshLayout = 2131231148;
        public static int webView = 2131231209;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int check_connection = 2131689511;
        public static int clear_cache = 2131689512;
        public static int exit = 2131689516;
        public static int exit_message = 2131689517;
        public static int exit_title = 2131689518;
        public static int no = 2131689624;
        public static int no_internet = 2131689625;
        public static int retry = 2131689631;
        public static int settings = 2131689636;
        public static int splash_loading = 2131689639;
        public static int version = 2131689641;
        public static int yes = 2131689642;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelriZa = 2131755624;
        public static int Theme_BelriZa_Splash = 2131755625;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
    }
}
