/*
 * Runs the example end to end under Robolectric. It builds ExampleActivity, pumps the main looper
 * until outcome is set and requires "cancelled". It then reads back the fragment's QR image with
 * ZXing and renders the card off-screen twice into a PNG.
 */
package com.beltabex.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.beltabex.sdk.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/** Runs ExampleActivity under Robolectric against the server that beltabex.server names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // 600 rounds of 50 ms give the request chain about 30 seconds. Each round idles the main
        // looper, which is the only way the runnables posted with runOnUiThread get run here.
        for (int i = 0; i < 600 && activity.outcome == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("cancelled", activity.outcome);

        // This finds the fragment's QR view, which holds the last key the fragment displayed.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.key_drawable)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // decode throws if no QR code is found in the pixels, which fails the test.
        String data = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        System.out.println("fragment's QR image reads " + data);

        // The first draw starts the card's logo and commercial fetches; the next shows them.
        activity.card.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        activity.card.layout(0, 0, 360, 640);
        Bitmap card = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        activity.card.draw(new Canvas(card));
        Thread.sleep(2000);
        activity.card.draw(new Canvas(card));
        // The path is relative to the working directory, and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream("target/example-card.png")) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("KeyFetcherView drawn to target/example-card.png");
    }
}
