package ch.teldatec.polymensa;

public final class R {
    public static final class drawable {
        public static final int card_bg = 0x7f010000;
        public static final int ic_launcher = 0x7f010001;
        public static final int pill_bg = 0x7f010002;
        public static final int widget_bg = 0x7f010003;
    }
    public static final class id {
        public static final int btn_period = 0x7f020000;
        public static final int btn_refresh = 0x7f020001;
        public static final int header_title_box = 0x7f020002;
        public static final int item_desc = 0x7f020003;
        public static final int item_diet = 0x7f020004;
        public static final int item_line = 0x7f020005;
        public static final int item_price = 0x7f020006;
        public static final int item_root = 0x7f020007;
        public static final int item_text_col = 0x7f020008;
        public static final int item_thumb = 0x7f020009;
        public static final int item_title = 0x7f02000a;
        public static final int widget_empty = 0x7f02000b;
        public static final int widget_list = 0x7f02000c;
        public static final int widget_root = 0x7f02000d;
        public static final int widget_subtitle = 0x7f02000e;
        public static final int widget_title = 0x7f02000f;
    }
    public static final class layout {
        public static final int widget_item = 0x7f030000;
        public static final int widget_polymensa = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int widget_desc = 0x7f040001;
    }
    public static final class xml {
        public static final int polymensa_widget_info = 0x7f050000;
    }
}
