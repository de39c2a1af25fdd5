package com.evnerel.jpplugins;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int white = 2131034236;
    }

    public static final class drawable {
        private drawable() {}

        public static final int background_splash = 2131165272;
        public static final int sgsplash = 2131165342;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2131820545;
    }
}
