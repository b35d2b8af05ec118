/*
 * A test double that implements all four listener interfaces and queues what each call received,
 * so a test can take the outcomes in order as plain values. startServer binds MockWebServer to the
 * SDK's configured port. assertRequest checks the form that the SDK posted, and decode reads a QR
 * code out of a rendered bitmap.
 */
package com.beltabex.sdk;

import android.graphics.Bitmap;

import com.beltabex.sdk.domain.pojo.QRCode;
import com.beltabex.sdk.fetcher.listener.KeyFetcherListener;
import com.beltabex.sdk.fetcher.listener.KeyGeneratorListener;
import com.beltabex.sdk.fetcher.listener.KeyInvalidListener;
import com.beltabex.sdk.view.listener.KeyFetcherViewListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Records what the listeners got, in order; the calls come on OkHttp's threads. */
public class Recorder implements KeyGeneratorListener, KeyFetcherListener, KeyInvalidListener, KeyFetcherViewListener {
    /**
     * A blocking queue, because listener calls come from other threads while the test thread waits
     * in next. It is public so that a caller can check whether it is still empty.
     */
    public final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();

    @Override public void onSuccess(String key) { got.add(key); }
    @Override public void onSuccess(QRCode code) { got.add(code); }
    /**
     * Successes with no argument become the string "success". Errors become "code message", so
     * onError("gone", 410) records "410 gone".
     */
    @Override public void onSuccess() { got.add("success"); }
    @Override public void onError(String message, int code) { got.add(code + " " + message); }

    public Object next() throws InterruptedException {
        // Waits up to 15 seconds. A null result means no listener was called and is turned into a
        // failure.
        Object value = got.poll(15, TimeUnit.SECONDS);
        if (value == null) throw new AssertionError("no listener call");
        return value;
    }

    /** A local server at the URL that Config.SERVER reads. */
    public static MockWebServer startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only the port comes from the URL, and the mock server listens on it locally.
        server.start(URI.create(Config.SERVER).getPort());
        return server;
    }

    /** Checks the path and the two form fields, and that data is whole RSA blocks of the key. */
    public static void assertRequest(MockWebServer server, String path) throws Exception {
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // The limit of 2 keeps any '=' after the first inside the value. A pair with no '='
            // has no second element and fails the test.
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(Config.versionCode, form.get("version"));
        // The MIME decoder accepts line breaks inside the base64 text.
        int length = Base64.getMimeDecoder().decode(form.get("data")).length;
        // The length must be a positive multiple of 253, so 506 passes, while 0 and 300 fail.
        assertTrue("data of " + length + " bytes", length > 0 && length % 253 == 0);
    }

    /** Reads the QR code in the square of the given size at (left, top) of the bitmap. */
    public static String decode(Bitmap bitmap, int left, int top, int size) throws Exception {
        int[] pixels = new int[size * size];
        // A stride of size copies only the square. For example, size 178 at (91, 16) covers x 91
        // to 268 and y 16 to 193.
        bitmap.getPixels(pixels, 0, size, left, top, size, size);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
    }
}
