package com.example.facturamax;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int blanco = 2131034145;
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
    }
    public static final class drawable {
        private drawable() {}
        public static int comanderoexpress1 = 2131165280;
        public static int facturamax = 2131165286;
        public static int ic_launcher_background_f = 2131165289;
        public static int ic_launcher_background_fd = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int ic_launcher_new_background = 2131165292;
        public static int logo = 2131165297;
        public static int logo2 = 2131165298;
        public static int nuveolauncher_background = 2131165332;
        public static int splash = 2131165333;
        public static int splash_fff = 2131165334;
    }
    public static final class id {
        private id() {}
        public static int webView = 2131231139;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_new = 2131492866;
        public static int ic_launcher_new_foreground = 2131492867;
        public static int ic_launcher_new_round = 2131492868;
        public static int ic_launcher_round = 2131492869;
        public static int nuveolauncher = 2131492870;
        public static int nuveolauncher_foreground = 2131492871;
        public static int nuveolauncher_round = 2131492872;
        public static int splash_f = 2131492873;
        public static int splash_f_round = 2131492874;
        public static int splash_ff = 2131492875;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131689480;
        public static int FullscreenTheme = 2131689705;
        public static int SplashTheme = 2131689768;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
    }
}
