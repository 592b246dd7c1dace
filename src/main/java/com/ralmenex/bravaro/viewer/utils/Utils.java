/*
 * Composes a unit icon and a rotated direction arrow into one new ARGB_8888 bitmap; the input
 * bitmaps are only drawn from.
 */
package com.ralmenex.bravaro.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Utils {

    /**
     * The result has two halves as high as the larger of icon and arrow. The icon's top stands at
     * the middle, centred, and the arrow, turned by the bearing in degrees clockwise, is centred in
     * the upper half. So the icon's centre is at icon height / result height / 2 + 0.5.
     */
    public static Bitmap createIconWithArrow(Bitmap icon, Bitmap arrow, int bearing) {
        // With a 40 by 50 icon and a 30 by 20 arrow, half is 50 and width is 50. The result is 50
        // by 100, the icon sits at (5, 50), and the arrow sits at (10, 15), turned about (25, 25).
        int half = Math.max(icon.getHeight(), Math.max(arrow.getWidth(), arrow.getHeight()));
        int width = Math.max(icon.getWidth(), half);
        Bitmap result = Bitmap.createBitmap(width, 2 * half, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2f, half, null);
        canvas.save();
        canvas.rotate(bearing, width / 2f, half / 2f);
        canvas.drawBitmap(arrow, (width - arrow.getWidth()) / 2f, (half - arrow.getHeight()) / 2f, null);
        canvas.restore();
        return result;
    }
}
