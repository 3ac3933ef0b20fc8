/*
 * A LinearLayout that reads a fade length from its XML attributes and can fade itself out. The
 * constructor loads the fade animation once, sets its length and attaches a listener. Each fadeOut
 * call replays that animation, and when it ends the listener hides the panel. A nested Parcelable
 * type stores a visibility value after the base view state.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Length of the fade in milliseconds. The constructor replaces it with the animationDuration
     * attribute, or 300 when that attribute is absent.
     */
    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts. Setting GONE removes the panel from the layout, so it also stops
     * taking up space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // hide the panel once the animation has completed
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // load attributes values
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // When the attribute is absent the value stays 300.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // Recycle only after every attribute has been read, because the TypedArray cannot be used
        // after this call.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Setting the length here makes the XML attribute win over any length given in the fade
        // resource.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it is gone once the animation ends.
     */
    public void fadeOut() {
        // Each call reuses the same Animation instance. Nothing here makes the panel visible
        // again, so after one fade it stays GONE until a caller changes its visibility.
        startAnimation(fadeAnimation);
    }



    /**
     * Saved state that carries a visibility int on top of the base view state.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads follow the order writeToParcel writes in: base state first, then visibility.
            // Changing either side alone breaks restoring.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
