package com.bellebex.scanner;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int splash_tagline = 0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020001;
    }
    public static final class drawable {
        public static final int bellebex_mark = 0x7f010000;
    }
}
