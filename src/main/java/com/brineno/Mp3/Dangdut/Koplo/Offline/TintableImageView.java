package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints its drawable through a color filter from a ColorStateList and follows
 * drawable state changes.
 */
public class TintableImageView extends ImageView {

    /**
     * Tint color applied through the color filter.
     */
    private ColorStateList tint = null;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Code-created views start with no tint until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reapplies the tint for the current drawable state if one is defined.
     */
    private void applyTint() {
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    /**
     * Loads tint attributes in the internal helper properties.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                        defStyleAttr, 0);

                // load tint color
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A referenced color resource goes through AppCompatResources. Otherwise an inline
                // color value is read from the attribute.
                if (resId != 0)
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resId);
                else
                    tint = a.getColorStateList(R.styleable.TintableImageView_tint);

                a.recycle();

                // Applied at once so the initial drawable state is tinted without waiting for a
                // state change.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // leave tint to null
        }
    }

    /**
     * Data binding entry: the int becomes a single-color list and the mode is always SRC_IN. A
     * color of 0 gives a transparent tint, which hides the image.
     */
    @SuppressWarnings("unused")
    public static void bindTintColor(TintableImageView imageView, ObservableInt color) {
        imageView.setTint(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
    }

    /**
     * A null tint removes the color filter entirely. States missing from the list map to color 0.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color for every state, so reapplying it would change
        // nothing.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
