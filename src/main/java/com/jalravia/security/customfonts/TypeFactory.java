/*
 * Loads three Roboto font files from the app's assets once, in the constructor, and hands out the
 * same Typeface objects through getters; the semibold typeface is built from the Roboto-Medium
 * file.
 */
package com.jalravia.security.customfonts;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFactory {
    final String ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    final String ROBOTO_SEMIBOLD = "fonts/Roboto-Medium.ttf";
    final String ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    Typeface regular;
    Typeface bold;
    Typeface semibold;

    /**
     * Each asset is read once here, so every caller of a getter shares one Typeface per weight
     * instead of reloading the file.
     */
    public TypeFactory(Context context) {
        regular = Typeface.createFromAsset(context.getAssets(), ROBOTO_REGULAR);
        bold = Typeface.createFromAsset(context.getAssets(), ROBOTO_BOLD);
        semibold = Typeface.createFromAsset(context.getAssets(), ROBOTO_SEMIBOLD);
    }

    public Typeface getRegular() {
        return regular;
    }

    public Typeface getBold() {
        return bold;
    }

    public Typeface getSemibold() {
        return semibold;
    }
}
