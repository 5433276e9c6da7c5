/*
 * Thin wrapper over Color.parseColor that returns the colour as a packed ARGB int.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.graphics.Color;

final class ColorUtils {

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name, as android.graphics.Color.parseColor takes them;
     * anything else throws IllegalArgumentException.
     */
    static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }
}
