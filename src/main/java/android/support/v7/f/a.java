/*
 * Integer resource constants for item touch helper dimensions and ids, plus the RecyclerView
 * styleable attribute array, split across nested classes.
 */
package android.support.v7.f;

public final class a {

    public static final class b {
        public static final int item_touch_helper_previous_elevation = 2131689503;
    }

    public static final class a_2 {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361950;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131361951;
        public static final int item_touch_helper_swipe_escape_velocity = 2131361952;
    }

    public static final class c {
        /**
         * Each RecyclerView_ constant is an index into the RecyclerView array below, used to read
         * that attribute from a TypedArray obtained with the array; the six indices 0 to 5 match
         * the array's six entries.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772377, 2130772378, 2130772379, 2130772380};
    }
}
