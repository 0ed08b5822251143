package vip.shiluo.chat;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7F090001;
        public static int net_error_title = 0x7F090013;
        public static int net_error_hint = 0x7F090012;
        public static int retry = 0x7F090014;
        public static int exit_hint = 0x7F09000F;
        public static int downloading = 0x7F09000E;
        public static int save_ok = 0x7F090016;
        public static int save_fail = 0x7F090015;
        public static int battery_title = 0x7F090003;
        public static int battery_hint = 0x7F090002;
        public static int go_settings = 0x7F090010;
        public static int later = 0x7F090011;
        public static int capture_channel = 0x7F09000B;
        public static int capture_title = 0x7F09000D;
        public static int capture_text = 0x7F09000C;
    }

    public static final class id {
        private id() {}
        public static int webView = 0x7F050052;
        public static int progress = 0x7F050039;
        public static int errorView = 0x7F05002C;
        public static int btnRetry = 0x7F050028;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F070000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notify = 0x7F040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7F020002;
        public static int text_primary = 0x7F020008;
        public static int text_secondary = 0x7F020009;
        public static int brand = 0x7F020003;
        public static int white = 0x7F02000A;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7F0C0000;
        public static int network_security_config = 0x7F0C0001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7F0A0000;
    }
}
