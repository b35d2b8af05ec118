/*
 * Renders text as a black-on-white QR bitmap of the requested size with ZXing, encoding the text
 * as UTF-8.
 */
package com.beltabex.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {
    /**
     * 将文本生成为指定宽高的二维码图片，生成失败时返回 null
     */
    public static Bitmap createBitmapFromStr(String str, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            // Only WriterException is caught here, so any other exception from encode reaches the
            // caller.
            matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // Row-major, one int per pixel. With width 178, point (3, 2) is at index 2 * 178 + 3 =
        // 359.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set bit in the matrix is a dark module.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
