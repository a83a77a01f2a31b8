package com.selveno.qrscanner.util;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * The bitmap scaled, aspect kept, to the largest size that fits maxWidth x maxHeight.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
