package com.artifex.mupdfdemo;

public final class R {

    public static final class string {
        public final static int cannot_open_file_Path = 0x7f06003c;
        public final static int cannot_open_buffer = 0x7f06003b;

    }

    public static final class style {
        public final static int AppBaseTheme = 0x7f080097;
    }

    public static final class color {

        public static final int busy_indicator = 0x7f0c0016;
        public static final int button_normal = 0x7f0c0019;
        public static final int button_pressed = 0x7f0c001a;
        public static final int canvas = 0x7f0c001b;
        public static final int dark_aquamarine = 0x7f0c0028;
        public static final int light_gray = 0x7f0c0042;
        public static final int page_indicator = 0x7f0c0050;
        public static final int scarlet = 0x7f0c0065;
        public static final int seek_progress = 0x7f0c006a;
        public static final int seek_thumb = 0x7f0c006b;
        public static final int silver = 0x7f0c006c;
        public static final int text_border_focused = 0x7f0c0071;
        public static final int text_border_normal = 0x7f0c0072;
        public static final int text_border_pressed = 0x7f0c0073;
        public static final int text_normal = 0x7f0c0074;
        public static final int text_pressed = 0x7f0c0075;
        public static final int toolbar = 0x7f0c007b;
    }

}
