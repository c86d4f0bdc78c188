package com.ixritia.bawsala;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0026;
        public static int title_activity_main = 0x7f0e002f;
        public static int widget_name = 0x7f0e0030;
        public static int shortcut_focus_short = 0x7f0e0029;
        public static int shortcut_focus_long = 0x7f0e0028;
        public static int shortcut_tasks_short = 0x7f0e002d;
        public static int shortcut_tasks_long = 0x7f0e002c;
        public static int shortcut_letters_short = 0x7f0e002b;
        public static int shortcut_letters_long = 0x7f0e002a;
    }
    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBar = 0x7f0f0007;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0008;
        public static int AlarmTheme = 0x7f0f0000;
        public static int AppTheme = 0x7f0f0006;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_shortcut_focus = 0x7f070062;
        public static int ic_shortcut_tasks = 0x7f070064;
        public static int ic_shortcut_letters = 0x7f070063;
        public static int ic_widget_refresh = 0x7f070066;
        public static int ic_stat_alarm = 0x7f070065;
        public static int widget_bg = 0x7f070079;
        public static int widget_btn_primary = 0x7f07007a;
        public static int widget_btn_secondary = 0x7f07007b;
        public static int splash = 0x7f070075;
    }
    public static final class raw {
        private raw() {}
        public static int focus_bell = 0x7f0d0000;
        public static int notify_chime = 0x7f0d0001;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int shortcuts = 0x7f110002;
        public static int widget_bawsala_info = 0x7f110003;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_bawsala = 0x7f0b002d;
    }
    public static final class id {
        private id() {}
        public static int widget_root = 0x7f0800c8;
        public static int widget_title = 0x7f0800ca;
        public static int widget_pending = 0x7f0800c6;
        public static int widget_next = 0x7f0800c5;
        public static int widget_meta = 0x7f0800c4;
        public static int widget_focus = 0x7f0800c3;
        public static int widget_tasks = 0x7f0800c9;
        public static int widget_refresh = 0x7f0800c7;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
    }
}
