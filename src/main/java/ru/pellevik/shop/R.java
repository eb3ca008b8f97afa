package ru.pellevik.shop;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int danger = 2131034161;
        public static int muted = 2131034864;
        public static int panel = 2131034867;
        public static int text = 2131034889;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int action_exit = 2131230781;
        public static int action_reload = 2131230788;
        public static int action_settings = 2131230789;
        public static int btnCheckUpdate = 2131230822;
        public static int btnInstallRollback = 2131230823;
        public static int btnInstallUpdate = 2131230824;
        public static int btnSave = 2131230825;
        public static int gateError = 2131230928;
        public static int gateHint = 2131230929;
        public static int gateOk = 2131230930;
        public static int gateOverlay = 2131230931;
        public static int gatePin = 2131230932;
        public static int gateTitle = 2131230933;
        public static int inputPrinterHost = 2131230960;
        public static int inputPrinterPort = 2131230961;
        public static int inputPrinterQueue = 2131230962;
        public static int inputServerUrl = 2131230963;
        public static int leaveBlocker = 2131230972;
        public static int progress = 2131231099;
        public static int returnOverlay = 2131231107;
        public static int spinnerPrinterMode = 2131231159;
        public static int textAppVersion = 2131231198;
        public static int textUpdateStatus = 2131231204;
        public static int webView = 2131231247;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int admin_required = 2131755035;
        public static int app_name = 2131755037;
        public static int check_update = 2131755055;
        public static int exit_app = 2131755060;
        public static int gate_hint_admin = 2131755065;
        public static int gate_hint_app = 2131755066;
        public static int gate_ok = 2131755067;
        public static int gate_title = 2131755068;
        public static int gate_wrong = 2131755069;
        public static int install_rollback = 2131755072;
        public static int install_update = 2131755073;
        public static int no_url = 2131755175;
        public static int print_failed = 2131755183;
        public static int print_job = 2131755184;
        public static int print_ok = 2131755185;
        public static int printer_hint = 2131755186;
        public static int printer_host = 2131755187;
        public static int printer_mode = 2131755188;
        public static int printer_port = 2131755189;
        public static int printer_queue = 2131755190;
        public static int reload = 2131755191;
        public static int return_to_app = 2131755192;
        public static int save = 2131755193;
        public static int server_url = 2131755198;
        public static int server_url_default = 2131755199;
        public static int settings = 2131755200;
        public static int update_available = 2131755205;
        public static int update_checking = 2131755206;
        public static int update_downloading = 2131755207;
        public static int update_hint = 2131755208;
        public static int update_latest = 2131755209;

        private string() {}
    }

    public static final class style {
        public static int Theme_PellevikShop = 2131821127;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
