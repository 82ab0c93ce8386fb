package com.renvinor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_add = 0x7f020000;
        public static int ic_apps = 0x7f020001;
        public static int ic_attach = 0x7f020002;
        public static int ic_back = 0x7f020003;
        public static int ic_bell = 0x7f020004;
        public static int ic_card = 0x7f020005;
        public static int ic_chevron = 0x7f020006;
        public static int ic_clock = 0x7f020007;
        public static int ic_close = 0x7f020008;
        public static int ic_code = 0x7f020009;
        public static int ic_copy = 0x7f02000a;
        public static int ic_drop = 0x7f02000b;
        public static int ic_edit = 0x7f02000c;
        public static int ic_folder = 0x7f02000d;
        public static int ic_image = 0x7f02000e;
        public static int ic_info = 0x7f02000f;
        public static int ic_logout = 0x7f020010;
        public static int ic_menu = 0x7f020011;
        public static int ic_mic = 0x7f020012;
        public static int ic_moon = 0x7f020013;
        public static int ic_more = 0x7f020014;
        public static int ic_person = 0x7f020015;
        public static int ic_phone = 0x7f020016;
        public static int ic_pin = 0x7f020017;
        public static int ic_refresh = 0x7f020018;
        public static int ic_search = 0x7f020019;
        public static int ic_share = 0x7f02001a;
        public static int ic_stop = 0x7f02001b;
        public static int ic_text = 0x7f02001c;
        public static int ic_trash = 0x7f02001d;
        public static int ic_tune = 0x7f02001e;
        public static int ic_up = 0x7f02001f;
        public static int ic_vibrate = 0x7f020020;
        public static int ic_volume = 0x7f020021;
        public static int ic_wave = 0x7f020022;
        public static int ic_widgets = 0x7f020023;
        public static int splash = 0x7f020024;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f010000;
        public static int ink = 0x7f010001;
        public static int paper = 0x7f010002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
        public static int Splash = 0x7f050001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f060000;
    }
}
