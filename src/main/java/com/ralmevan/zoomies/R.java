package com.ralmevan.zoomies;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int icon_bg     = 0x7f010000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_fg             = 0x7f020000;
        public static int ic_launcher       = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }
}
