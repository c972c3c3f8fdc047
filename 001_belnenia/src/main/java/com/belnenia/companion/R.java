package com.belnenia.companion;

public final class R {
    public static final class drawable {
        public static int ic_companion_logo = 0x7f040006;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int Theme_JasmaCompanion = 0x7f09000a;
        private style() {}
    }

    private R() {}
}
