package io.github.selletra.chengyin;

public final class R {
    public static final class raw {
        public static final int bg_default = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_misound_png = 2130903040;
    }

    public static final class drawable {
        public static final int cy_badge = 2130837504;

        public static final int i_bass = 2130837505;

        public static final int i_chip = 2130837506;

        public static final int i_doc = 2130837507;

        public static final int i_ear = 2130837508;

        public static final int i_lock = 2130837509;

        public static final int i_mic = 2130837510;

        public static final int i_note = 2130837511;

        public static final int i_person = 2130837512;

        public static final int i_power = 2130837513;

        public static final int i_pulse = 2130837514;

        public static final int i_reset = 2130837515;

        public static final int i_shield = 2130837516;

        public static final int i_space = 2130837517;

        public static final int i_spark = 2130837518;

        public static final int i_speaker = 2130837519;

        public static final int i_tune = 2130837520;

        public static final int i_wide = 2130837521;

        public static final int ic_launcher = 2130837522;

        public static final int ic_lock = 2130837523;

        public static final int ic_misound = 2130837524;
    }

    public static final class array {
        public static final int xposed_scope = 2130771968;
    }
}
