package cc.mimetix.cast;

/**
 * 资源 ID 常量表。
 */
public final class R {

    public static final class color {
        public static final int brand_text      = 0x7f010004;
        public static final int brand_bg        = 0x7f010000;
        public static final int brand_blue      = 0x7f010001;
        public static final int brand_pink      = 0x7f010002;
        public static final int brand_sub       = 0x7f010003;
        public static final int brand_white     = 0x7f010005;
    }

    public static final class drawable {
        public static final int bg_light_gradient = 0x7f020003;
        public static final int bg_title          = 0x7f020004;
        public static final int tv_banner         = 0x7f020006;
        public static final int bg_input          = 0x7f020002;
        public static final int bg_card           = 0x7f020001;
        public static final int bg_btn            = 0x7f020000;
        public static final int ic_launcher_full  = 0x7f020005;
    }

    public static final class id {
        public static final int tv_ip          = 0x7f030003;
        public static final int tv_keep        = 0x7f030004;
        public static final int btn_keep       = 0x7f030001;
        public static final int et_code        = 0x7f030002;
        public static final int btn_activate   = 0x7f030000;
        public static final int tv_msg         = 0x7f030005;
        public static final int tv_state       = 0x7f030006;
    }

    public static final class layout {
        public static final int activity_activation = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        public static final int app_name           = 0x7f060008;
        public static final int app_name_full      = 0x7f060009;
        public static final int act_title          = 0x7f060007;
        public static final int act_sub            = 0x7f060005;
        public static final int act_code_hint      = 0x7f060001;
        public static final int act_btn            = 0x7f060000;
        public static final int act_hint           = 0x7f060002;
        public static final int act_running        = 0x7f060004;
        public static final int act_ip_label       = 0x7f060003;
        public static final int act_support        = 0x7f060006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
