package com.syvora.game;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int splash_icon = 2131099664;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 2131361792;
        public static int icon_background = 2131361793;
        public static int icon_foreground = 2131361794;
        public static int icon_monochrome = 2131361795;
    }

    public static final class string {
        private string() {}

        public static int godot_project_name_string = 2131427336;
    }

    public static final class style {
        private style() {}

        public static int GodotAppMainTheme = 2131492871;

        public static int GodotAppSplashTheme = 2131492872;
    }

    public static final class xml {
        private xml() {}

        public static int tbc_backup_rules = 2131623937;

        public static int tbc_data_extraction_rules = 2131623938;
    }
}
