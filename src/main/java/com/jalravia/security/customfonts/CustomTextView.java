/*
 * A TextView whose typeface is picked by an integer XML attribute, typefaceType, and looked up
 * through RealmConfig.getApp().getTypeFace when the view is built.
 */
package com.jalravia.security.customfonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalravia.security.R;
import com.jalravia.security.RealmConfig;

public class CustomTextView extends TextView {

    private int typefaceType;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomTextView,
                0,
                0);

        try {
            // Defaults to 0 when the layout does not set the attribute; recycle sits in finally so
            // the TypedArray is returned even if reading throws.
            typefaceType = typedArray.getInteger(R.styleable.CustomTextView_typefaceType, 0);
        } finally {
            typedArray.recycle();
        }
        // Skipped in the layout editor preview, so the app-wide typeface lookup runs only on a
        // device.
        if (!isInEditMode()) {
            setTypeface(RealmConfig.getApp().getTypeFace(typefaceType));
        }
    }
}
