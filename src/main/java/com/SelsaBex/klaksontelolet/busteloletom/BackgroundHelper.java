/*
 * Looks up the drawable resource through the given Resources on every call and shows it as the
 * ImageView's picture.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a screen's background picture into its background ImageView.
 */
final class BackgroundHelper {

    static void apply(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
