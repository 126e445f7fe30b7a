/*
 * Returns typefaces by system font family name and style, with no font files of its own.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the system's sans-serif family.
 */
public class TypeFaces {

    public static Typeface createDefaultLight(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface createRobotoCondensedBold(Context context) {
        // Bold is applied as the style of the condensed sans-serif family.
        return Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    public static Typeface createDefaultRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
