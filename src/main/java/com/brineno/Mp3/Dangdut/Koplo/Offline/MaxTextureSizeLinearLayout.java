/*
 * Draws once to copy the canvas's largest bitmap size into TextureLimits, then stops drawing.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing is switched on to get one pass.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14, and only a
        // hardware-accelerated canvas reports the GPU texture limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass even on a software canvas, so TextureLimits
        // is left unchanged in that case.
        setWillNotDraw(true);
    }
}
