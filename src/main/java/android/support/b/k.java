/*
 * Integer resource ids for two transition scene tags, grouped in a nested class.
 */
package android.support.b;

public final class k {

    public static final class a {
        public static final int transition_current_scene = 2131689530;
        public static final int transition_scene_layoutid_cache = 2131689531;
    }
}
