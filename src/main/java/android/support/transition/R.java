package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 0x7f080017;
        public static final int action_divider = 0x7f080019;
        public static final int action_image = 0x7f08001a;
        public static final int action_text = 0x7f080020;
        public static final int actions = 0x7f080021;
        public static final int async = 0x7f08002d;
        public static final int blocking = 0x7f080032;
        public static final int chronometer = 0x7f080046;
        public static final int forever = 0x7f080072;
        public static final int ghost_view = 0x7f080075;
        public static final int icon = 0x7f08007c;
        public static final int icon_group = 0x7f08007d;
        public static final int info = 0x7f080091;
        public static final int italic = 0x7f080092;
        public static final int line1 = 0x7f08009d;
        public static final int line3 = 0x7f08009e;
        public static final int normal = 0x7f0800b2;
        public static final int notification_background = 0x7f0800b3;
        public static final int notification_main_column = 0x7f0800b8;
        public static final int notification_main_column_container = 0x7f0800b9;
        public static final int parent_matrix = 0x7f0800c3;
        public static final int right_icon = 0x7f0800e2;
        public static final int right_side = 0x7f0800e3;
        public static final int save_image_matrix = 0x7f0800e6;
        public static final int save_non_transition_alpha = 0x7f0800e7;
        public static final int save_scale_type = 0x7f0800e8;
        public static final int tag_transition_group = 0x7f080124;
        public static final int text = 0x7f080125;
        public static final int text2 = 0x7f080126;
        public static final int time = 0x7f080146;
        public static final int title = 0x7f080148;
        public static final int transition_current_scene = 0x7f080150;
        public static final int transition_layout_save = 0x7f080151;
        public static final int transition_position = 0x7f080152;
        public static final int transition_scene_layoutid_cache = 0x7f080153;
        public static final int transition_transform = 0x7f080154;
    }
}
