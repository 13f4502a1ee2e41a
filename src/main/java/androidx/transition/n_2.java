/*
 * These are view id constants used by the transition code. Most fields hold literal ids, which the
 * compiler copies into any code that reads them. The nine blank finals are instead filled by the
 * static block from R.id when this class is initialized, so reads of those always see R.id's
 * values.
 */
package androidx.transition;

/**
 * Instances are never needed; every member is static.
 */
public final class n_2 {
    public static final int action_container = 2131296307;
    public static final int action_divider = 2131296309;
    public static final int action_image = 2131296310;
    public static final int action_text = 2131296316;
    public static final int actions = 2131296317;
    public static final int async = 2131296329;
    public static final int blocking = 2131296351;
    public static final int chronometer = 2131296380;
    public static final int forever = 2131296505;
    /**
     * This field has no initializer, so it is not a compile-time constant; readers load it at run
     * time after the static block has set it.
     */
    public static final int ghost_view;
    public static final int icon = 2131296527;
    public static final int icon_group = 2131296528;
    public static final int info = 2131296535;
    public static final int italic = 2131296541;
    public static final int line1 = 2131296550;
    public static final int line3 = 2131296551;
    public static final int normal = 2131296626;
    public static final int notification_background = 2131296634;
    public static final int notification_main_column = 2131296642;
    public static final int notification_main_column_container = 2131296643;
    public static final int parent_matrix;
    public static final int right_icon = 2131296752;
    public static final int right_side = 2131296753;
    public static final int save_image_matrix;
    public static final int save_non_transition_alpha;
    public static final int save_scale_type;
    public static final int tag_transition_group = 2131296863;
    public static final int tag_unhandled_key_event_manager = 2131296864;
    public static final int tag_unhandled_key_listeners = 2131296865;
    public static final int text = 2131296867;
    public static final int text2 = 2131296868;
    public static final int time = 2131296879;
    public static final int title = 2131296880;
    public static final int transition_current_scene;
    public static final int transition_layout_save;
    public static final int transition_position;
    public static final int transition_scene_layoutid_cache = 2131296904;
    public static final int transition_transform;

    static {
        ghost_view = R.id.ghost_view;
        parent_matrix = R.id.parent_matrix;
        save_image_matrix = R.id.save_image_matrix;
        save_non_transition_alpha = R.id.save_non_transition_alpha;
        save_scale_type = R.id.save_scale_type;
        transition_current_scene = R.id.transition_current_scene;
        transition_layout_save = R.id.transition_layout_save;
        transition_position = R.id.transition_position;
        transition_transform = R.id.transition_transform;
    }
}
