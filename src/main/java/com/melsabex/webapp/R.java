package com.melsabex.webapp;

/** Application resource IDs. */
public final class R {

    public static final class id {
        public static int error_text = 2131034155;
        public static int loading_icon = 2131034164;
        public static int loading_overlay = 2131034165;
        public static int loading_spinner = 2131034166;
        public static int loading_text = 2131034167;
        public static int retry_button = 2131034172;
        public static int web_view = 2131034194;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int loading_icon_description = 2131296265;
        public static int loading_message = 2131296266;
        public static int loading_timeout_message = 2131296267;
        public static int retry = 2131296268;

        private string() {}
    }

    public static final class style {
        public static int Theme_MelsaBexWebapp = 2131361804;
        public static int Theme_MelsaBexWebapp_Starting = 2131361805;

        private style() {}
    }

    public static final class color {
        public static int splash_background = 2130837512;
        public static int loading_hint = 2130837508;
        public static int loading_text = 2130837509;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {}
    }

    public static final class drawable {
        public static int splash_background = 2130968599;
        public static int ic_launcher = 2130968584;

        private drawable() {}
    }

    private R() {}
}
