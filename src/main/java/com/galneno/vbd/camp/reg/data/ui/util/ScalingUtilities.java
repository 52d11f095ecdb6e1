package com.galneno.vbd.camp.reg.data.ui.util;

import android.graphics.Bitmap;

/**
 * Scales a bitmap for a preview.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        FIT
    }

    /**
     * FIT scales the whole bitmap to fit inside dstWidth x dstHeight, keeping its aspect ratio.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
                                            ScalingLogic scalingLogic) {
        float scale = Math.min((float) dstWidth / unscaledBitmap.getWidth(),
                (float) dstHeight / unscaledBitmap.getHeight());
        int width = Math.max(1, Math.round(unscaledBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(unscaledBitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
    }
}
