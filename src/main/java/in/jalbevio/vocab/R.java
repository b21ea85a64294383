package in.jalbevio.vocab;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int app_bg = 2131034141;
        public static int app_status = 2131034142;
    }

    public static final class id {
        private id() {}

        public static int progressBar = 2131231039;
        public static int webview = 2131231169;
        public static int widget_line = 2131231170;
        public static int widget_root = 2131231171;
        public static int widget_title = 2131231172;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_vocab = 2131427436;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int sc_daily = 2131689632;
        public static int sc_games = 2131689633;
    }

    public static final class style {
        private style() {}

        public static int Theme_Vocab = 2131755636;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;
        public static int shortcuts = 2131886082;
        public static int widget_info = 2131886083;
    }
}
