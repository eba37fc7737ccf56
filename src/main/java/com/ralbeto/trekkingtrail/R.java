package com.ralbeto.trekkingtrail;

public final class R {

    public static final class array {
        public static final int com_google_android_gms_fonts_certs = 2130903040;
        public static final int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static final int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static final int preloaded_fonts = 2130903043;
        public static final int spinner_items = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static final int appTheme = 2131099677;
        public static final int black = 2131099682;
        public static final int ic_launcher_background = 2131099754;
        public static final int purple_200 = 2131100388;
        public static final int purple_500 = 2131100389;
        public static final int purple_700 = 2131100390;
        public static final int teal_200 = 2131100403;
        public static final int teal_700 = 2131100404;
        public static final int white = 2131100407;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230883;
        public static final int ic_launcher_foreground = 2131230884;
        public static final int splash = 2131230983;
        public static final int trekkingtrail = 2131230987;

        private drawable() {
        }
    }

    public static final class font {
        public static final int bitter = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static final int AppTitle = 2131361793;
        public static final int GPSLoggerBtn = 2131361798;
        public static final int csvBtn = 2131361934;
        public static final int distanceDisplay = 2131361960;
        public static final int divider = 2131361961;
        public static final int editTextDialog = 2131361976;
        public static final int loadingBar = 2131362046;
        public static final int mapCaption = 2131362048;
        public static final int mapView = 2131362049;
        public static final int samplingTime = 2131362160;
        public static final int spinner = 2131362215;
        public static final int spinnerContainer = 2131362216;
        public static final int waitingScreen = 2131362298;
        public static final int waitingText = 2131362299;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;
        public static final int custom_spinner = 2131558431;
        public static final int custom_spinner_dropdown = 2131558432;
        public static final int layout_common_edit_dialog = 2131558448;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820574;
        public static final int clearGPSLog = 2131820588;
        public static final int dialogHint = 2131820610;
        public static final int distance = 2131820611;
        public static final int exportCSVFile = 2131820614;
        public static final int samplingTime = 2131820749;
        public static final int startGPSLogger = 2131820761;
        public static final int stopGPSLogger = 2131820764;
        public static final int waitingText = 2131820767;

        private string() {
        }
    }

    public static final class style {
        public static final int SplashTheme = 2131886474;
        public static final int Theme_TrekkingTrail = 2131886697;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
