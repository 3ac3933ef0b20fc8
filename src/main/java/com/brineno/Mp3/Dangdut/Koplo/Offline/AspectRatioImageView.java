/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * XML attributes that choose which sides follow the ratio, give an optional ancestor view id, and
 * set width and height scale factors. onMeasure takes the offered space minus padding and may cap
 * it by a scaled size of that ancestor. It then fits the drawable into that space and passes exact
 * specs to ImageView, and otherwise falls back to the normal measure.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // ratioSides is a bit mask: bit 1 sizes from width, bit 2 from height. A value of 3
        // selects both, and 0 selects neither, which leaves the default measure.
        final int whichRatios = a.getInt(R.styleable.AspectRatioImageView_ratioSides, 0);

        useWidthRatio = (whichRatios & 1) == 1;
        useHeightRatio = (whichRatios & 2) == 2;
        // -1 means no ancestor is used to cap the size.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        // Both factors default to 1, and the ancestor cap applies only when at least one of them
        // differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View ratioView = (View) getParent();
            int id;

            // Walks up the parents until it reaches the view whose id is ratioViewId, stopping at
            // the first match or at the root.
            while (ratioView != null) {
                id = ratioView.getId();

                if (id == ratioViewId) {
                    final ViewGroup.LayoutParams params = ratioView.getLayoutParams();

                    if (params != null) {
                        final double parentMaxWidth;
                        final double parentMaxHeight;

                        // A positive fixed layout size is preferred. match_parent and wrap_content
                        // are negative, so the ancestor's last measured size is used instead.
                        // Example: width 400, widthRatio 0.5 and padding 20 give a cap of 180.
                        if (params.width > 0) {
                            parentMaxWidth = params.width * widthRatio - paddingWidth;
                        } else {
                            parentMaxWidth = ratioView.getMeasuredWidth() * widthRatio - paddingWidth;
                        }

                        if (params.height > 0) {
                            parentMaxHeight = params.height * heightRatio - paddingHeight;
                        } else {
                            parentMaxHeight = ratioView.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // Caps only shrink the limits; a cap that is zero or less, or larger than
                        // the current limit, is ignored.
                        maxHeight = parentMaxHeight > 0 && maxHeight > parentMaxHeight ? parentMaxHeight : maxHeight;
                        maxWidth = parentMaxWidth > 0 && maxWidth > parentMaxWidth ? parentMaxWidth : maxWidth;
                    }

                    break;
                }

                ratioView = (View) ratioView.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            // With both sides selected, the drawable is scaled by the smaller of the two fit
            // ratios so it fits both limits. Example: a 200x100 drawable in 300x300 gets min(1.5,
            // 3) = 1.5, which gives 300x150 plus padding.
            if (useWidthRatio && useHeightRatio) {
                final double desiredWidth = drawable.getIntrinsicWidth();
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredWidth > 0 && desiredHeight > 0) {
                    final double ratio = Math.min(Math.abs(maxWidth / desiredWidth), Math.abs(maxHeight / desiredHeight));

                    // Adding .5 before the int cast rounds positive values to the nearest pixel.
                    final int computedWidth = (int) (desiredWidth * ratio + .5) + paddingWidth;
                    final int computedHeight = (int) (desiredHeight * ratio + .5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY));

                    return;
                }
            } else if (useWidthRatio) {
                final double desiredWidth = drawable.getIntrinsicWidth();
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredWidth > 0) {
                    final int computedHeight = (int) (maxWidth * desiredHeight / desiredWidth + .5) + paddingHeight;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY));

                    return;
                }
            } else if (useHeightRatio) {
                final double desiredWidth = drawable.getIntrinsicWidth();
                final double desiredHeight = drawable.getIntrinsicHeight();

                if (desiredHeight > 0) {
                    final int computedWidth = (int) (desiredWidth * maxHeight / desiredHeight + .5) + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

                    return;
                }
            }
        }

        // Reached when there is no drawable, when no side is selected, or when the needed
        // intrinsic size is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
