/*
 * Renders KeyFetcherView into real bitmaps with native graphics and checks pixels. setUp answers
 * every image request after 200 ms with a 20 x 20 solid PNG, blue for paths containing "logo" and
 * red otherwise, so each arrival shows as a colour at a known point. Tests decode the QR square,
 * count near-colour pixels in bands to find text, wait for images with drawUntil, send touches to
 * the click listener, and check that a long room name stays inside the edges.
 */
package com.beltabex.sdk.view.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.beltabex.sdk.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.beltabex.sdk.Recorder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card drawn for real, on a 360 x 640 view at density 1: the QR square is 178 at (91, 16). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyCardTest {
    private static final int BACKGROUND = Color.parseColor("#EDEEF1");
    private static final int THEME = Color.parseColor("#957D52");

    private MockWebServer server;
    private KeyFetcherView card;
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Recorder.startServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The delay makes the first draws happen before the images arrive, so the test
                // also shows that redrawing does not fetch again.
                Thread.sleep(200);
                // For example, /logo.png is answered in blue and /ad.png in red.
                return new MockResponse().setBody(png(request.getPath().contains("logo") ? Color.BLUE : Color.RED));
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        card = new KeyFetcherView(activity);
        card.setOnClickListener(new KeyFetcherView.OnClickListener() {
            @Override public void onQRCodeViewClick() { clicks.add("qr"); }
            @Override public void onCommercialViewClick() { clicks.add("commercial"); }
        });
        // The QR text and visibility are set before layout, so the first draw already contains the
        // code.
        card.setQRCode("BTX-K7");
        card.setShowQRCode(true);
        card.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 360, 640);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Buffer png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Buffer().write(out.toByteArray());
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Each draw goes to a fresh bitmap, so nothing from an earlier draw remains.
        card.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws again while the card's fetch threads run, until the pixel has the colour. */
    private Bitmap drawUntil(int x, int y, int color) throws InterruptedException {
        Bitmap bitmap = draw();
        // Up to 100 rounds of 50 ms, about 5 seconds. The last bitmap is returned even if the
        // colour never appears, so callers assert the pixel themselves.
        for (int i = 0; i < 100 && bitmap.getPixel(x, y) != color; i++) {
            Thread.sleep(50);
            bitmap = draw();
        }
        return bitmap;
    }

    /** Pixels near the colour, as antialiased text has few of the colour itself. */
    private static int count(Bitmap bitmap, int top, int bottom, int color) {
        int found = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // The sum of the RGB differences, with alpha ignored. A pixel (30, 30, 30) is 90
                // from black and not counted, while (15, 15, 15) is 45 and counted.
                int distance = Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color));
                if (distance < 60) found++;
            }
        }
        return found;
    }

    private void touch(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Only the up event is sent, and that alone triggers the click callbacks here.
        card.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void drawsTheCardWithItsFetchedImages() throws Exception {
        card.setRoom("Room 301");
        Bitmap bitmap = draw();
        assertEquals("BTX-K7", decode(bitmap, 91, 16, 178));
        assertTrue("room name", count(bitmap, 200, 230, Color.BLACK) > 20);
        assertTrue("hint", count(bitmap, 230, 270, THEME) > 20);
        assertTrue("copyright", count(bitmap, 600, 640, THEME) > 20);

        card.setShowLogo(true);
        card.setLogo(server.url("/logo.png").toString());
        card.setCommercial(server.url("/ad.png").toString());
        // The first wait is for the logo and the second for the commercial, and then both are
        // checked in the same bitmap.
        drawUntil(180, 105, Color.BLUE);
        bitmap = drawUntil(180, 320, Color.RED);
        assertEquals(Color.BLUE, bitmap.getPixel(180, 105));
        assertEquals(Color.RED, bitmap.getPixel(180, 320));
        assertEquals("one fetch each, however often the card is drawn", 2, server.getRequestCount());
    }

    @Test
    public void touchesInTheQRCodeAndCommercialAreasCallTheListener() {
        draw();
        touch(180, 100);
        touch(180, 320);
        touch(180, 600);
        touch(10, 100);
        assertEquals("[qr, commercial]", clicks.toString());
    }

    @Test
    public void theBundledLogoStandsInWhenItsFetchFails() throws Exception {
        card.setShowLogo(true);
        // The fetch cannot succeed with this address, so the bundled logo, drawn in THEME, appears
        // at the logo point.
        card.setLogo("no address");
        assertEquals(THEME, drawUntil(180, 105, THEME).getPixel(180, 105));
    }

    @Test
    public void aHiddenQRCodeLeavesAWhiteSquare() {
        card.setShowQRCode(false);
        Bitmap bitmap = draw();
        // Rows 16 to 193 are the QR square (16 + 178), and no near-black pixel may remain there.
        assertEquals(0, count(bitmap, 16, 194, Color.BLACK));
        assertEquals(Color.WHITE, bitmap.getPixel(180, 105));
    }

    @Test
    public void aRoomNameWiderThanTheViewIsCutToFit() {
        card.setRoom("Room 301, Block 2, Garden Court of the Riverside Community, South Gate");
        Bitmap bitmap = draw();
        // Both edges of the room row stay background, so the text is kept within the view's width.
        for (int y = 200; y < 230; y++) {
            for (int x : new int[] {0, 1, 358, 359}) {
                assertEquals("pixel " + x + "," + y, BACKGROUND, bitmap.getPixel(x, y));
            }
        }
        // The only check here is that drawing at a width of 30 pixels completes without an
        // exception.
        card.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        draw();
    }
}
