package com.belnenia.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_tv_logo = 0x7f040006;
        public static int tv_banner = 0x7f040014;
        private drawable() {}
    }

    public static final class raw {
        public static int adzan_default = 0x7f080000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_JasmaTV = 0x7f0a000a;
        private style() {}
    }
}
