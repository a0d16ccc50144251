package com.beltavik.enhance.module;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dl_icon_done_dark = 2130968576;
        public static int dl_icon_done_light = 2130968577;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_description = 2131296259;
        public static int app_name = 2131296260;

        private string() {}
    }

}
