package com.example.royalspur;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int logo_background = 2131034208;
        public static int white = 2131035058;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 2131165306;
        public static int bg_logo_circle = 2131165307;
        public static int bg_main = 2131165308;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
    }

    public static final class id {
        private id() {}

        public static int actionCard = 2131230769;
        public static int btnCreateSession = 2131230826;
        public static int btnEarnings = 2131230827;
        public static int btnGoLogin = 2131230828;
        public static int btnGoRegister = 2131230829;
        public static int btnJoin = 2131230830;
        public static int btnLogin = 2131230831;
        public static int btnLogout = 2131230832;
        public static int btnRefresh = 2131230833;
        public static int btnRegister = 2131230834;
        public static int btnVisit = 2131230835;
        public static int etName = 2131230919;
        public static int etPassword = 2131230920;
        public static int etUsername = 2131230921;
        public static int gridServices = 2131230947;
        public static int header = 2131230951;
        public static int headerLeft = 2131230952;
        public static int imgLogo = 2131230968;
        public static int listCard = 2131230987;
        public static int listView = 2131230989;
        public static int listViewDetails = 2131230990;
        public static int listViewEarnings = 2131230991;
        public static int listWorkers = 2131230992;
        public static int progressBar = 2131231112;
        public static int searchServices = 2131231137;
        public static int txtAdjustments = 2131231242;
        public static int txtBalance = 2131231243;
        public static int txtLoading = 2131231244;
        public static int txtLoadingMain = 2131231245;
        public static int txtServiceDesc = 2131231246;
        public static int txtServiceName = 2131231247;
        public static int txtServicePrice = 2131231248;
        public static int txtSession = 2131231249;
        public static int txtSessionId = 2131231250;
        public static int txtStatus = 2131231251;
        public static int txtTotal = 2131231252;
    }

    public static final class layout {
        private layout() {}

        public static int activity_earnings = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_register = 2131427359;
        public static int activity_session_details = 2131427360;
        public static int item_service_dropdown = 2131427379;
        public static int item_service_spinner = 2131427380;
        public static int item_session = 2131427381;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int logo = 2131558402;
        public static int logo_foreground = 2131558403;
        public static int logo_round = 2131558404;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_RoyalSpur = 2131755127;
        public static int Theme_RoyalSpur = 2131755705;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
