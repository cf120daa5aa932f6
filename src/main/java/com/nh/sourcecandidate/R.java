package com.nh.sourcecandidate;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int chibi_icon_background = 0x7f060030;
    }

    public static final class drawable {
        private drawable() {}

        public static int chibi_wars_artwork = 0x7f080061;
        public static int chibi_wars_icon = 0x7f080062;
        public static int tans_wordmark = 0x7f08008d;
    }

    public static final class style {
        private style() {}

        public static int ChibiStartupTheme = 0x7f0e00a1;
    }
}
