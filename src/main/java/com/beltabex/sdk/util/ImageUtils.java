/*
 * Scales a bitmap to the given width and height through a filtered scaling matrix, stretching it
 * when the target aspect ratio differs from the source.
 */
package com.beltabex.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {
    /**
     * 图片缩放
     * @param bitmap 要缩放的图片
     * @param newWidth 新宽度
     * @param newHeight 新高度
     */
    public static Bitmap resize(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 200x100 bitmap resized to 40x40 gives scales 0.2 and 0.4.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);//长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
