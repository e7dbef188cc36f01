package com.ixdafen.kaikou;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int ime_name = 2131361806;
        public static int subtype_zh = 2131361876;
        public static int subtype_en = 2131361875;
    }

    public static final class xml {
        private xml() {}

        public static int method = 2131558401;
        public static int file_paths = 2131558400;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
        public static int kaikou_cream = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class font {
        private font() {}

        public static int nunito = 2131034112;
    }

    public static final class style {
        private style() {}

        public static int Theme_Kaikou = 2131427338;
    }
}
