package com.galnovel.android.store.sctc.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Rounded button background filled with one colour, given as a hex string such as "#3F51B5".
 */
public class ButtonBackGroundDrawable extends GradientDrawable {
    public ButtonBackGroundDrawable() {
        super();
        setShape(GradientDrawable.RECTANGLE);
        // 4dp, as the app's other rounded buttons.
        setCornerRadius(4 * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setColor(String color) {
        setColor(Color.parseColor(color));
    }
}
