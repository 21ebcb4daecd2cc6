package com.quasavo.video;

public final class R {
    public static final class id {
        public static final int player = 2131558858;
    }

    public static final class layout {
        public static final int view_video_player = 2130903165;
        public static final int view_video_recorder = 2130903166;
    }

    public static final class string {
        public static final int app_name = 2131165350;
    }
}
