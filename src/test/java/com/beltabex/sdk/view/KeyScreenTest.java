/*
 * Tests KeyFetcherFragment inside a Robolectric activity. setUp adds the fragment, runs the
 * transaction at once so that its view exists, and configures it with a Recorder. Each test queues
 * the key reply and the images the fragment fetches next, pumps the main looper until the listener
 * fires, and checks the decoded QR image, the room text, view visibility and the order of request
 * paths.
 */
package com.beltabex.sdk.view;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beltabex.sdk.R;
import com.beltabex.sdk.Recorder;
import com.beltabex.sdk.view.fragment.KeyFetcherFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.beltabex.sdk.Recorder.decode;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeyScreenTest {
    private MockWebServer server;
    private final Recorder recorder = new Recorder();
    private KeyFetcherFragment fragment;
    private View view;

    @Before
    public void setUp() throws Exception {
        server = Recorder.startServer();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new KeyFetcherFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // This runs the commit now. Without it, getView would still be null on the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
        view = fragment.getView();
        fragment.setListener(recorder).setId("u1").setToken("t0k3n").setMobile("13800138000")
                .setCommunityNo("C01").setRoomNo("301").setStartTime("s").setEndTime("e");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs what the fragment posted to the main looper until its listener is called. */
    private Object next() throws InterruptedException {
        // About 15 seconds of 50 ms rounds. Each idle runs what the fragment posted, so results
        // delivered through the main looper reach the Recorder.
        for (int i = 0; i < 300 && recorder.got.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return recorder.next();
    }

    /** Each test names its own logo: Picasso keeps what it fetched in memory across tests. */
    private String key(String logo, String commercial) {
        // server.url makes an absolute address on the mock server, so the image fetch is answered
        // by the responses queued after the key.
        return "{\"status\":200,\"info\":\"ok\",\"data\":{\"data\":\"BTX-K7\",\"address\":\"Room 301\","
                + "\"logo\":\"" + server.url(logo) + "\",\"commercial\":\"" + commercial + "\"}}";
    }

    private static Buffer png() throws IOException {
        // The file is read from the source tree relative to the working directory.
        return new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_beltabex_logo.png")));
    }

    private String path() throws InterruptedException {
        // Paths come back in arrival order. If nothing arrives within 15 seconds, the null request
        // fails the test.
        return server.takeRequest(15, TimeUnit.SECONDS).getPath();
    }

    @Test
    public void showsTheKeyOfTheRoomAndAsksAgainOnATap() throws Exception {
        server.enqueue(new MockResponse().setBody(key("/logo.png", "")));
        server.enqueue(new MockResponse().setBody(png()));
        fragment.requestKey();
        assertEquals("success", next());
        assertEquals("/Mobile/Qrcode/getByRoom", path());
        ImageView qr = view.findViewById(R.id.key_drawable);
        // The QR bitmap is 178 pixels square, read from its top-left corner.
        assertEquals("BTX-K7", decode(((BitmapDrawable) qr.getDrawable()).getBitmap(), 0, 0, 178));
        assertEquals("Room 301", ((TextView) view.findViewById(R.id.key_room)).getText().toString());
        // An empty commercial address leaves that view invisible, though it keeps its space.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.key_commercial).getVisibility());
        // The logo is fetched only after the key reply, so its path comes second.
        assertEquals("/logo.png", path());

        server.enqueue(new MockResponse().setBody("{\"status\":410,\"info\":\"gone\"}"));
        // A tap on the QR image asks by room again. The failing reply then clears the room text
        // and hides both the QR image and the logo.
        qr.performClick();
        assertEquals("410 gone", next());
        assertEquals("/Mobile/Qrcode/getByRoom", path());
        assertEquals("", ((TextView) view.findViewById(R.id.key_room)).getText().toString());
        assertEquals(View.INVISIBLE, qr.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.key_logo).getVisibility());
    }

    /**
     * The xhdpi qualifier sets density 2, so the width check compares the drawable against the
     * dimension in pixels at that density.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void showsAKeyByItsNumberWithItsCommercialImage() throws Exception {
        server.enqueue(new MockResponse().setBody(key("/logo2.png", server.url("/ad.png").toString())));
        server.enqueue(new MockResponse().setBody(png()));
        server.enqueue(new MockResponse().setBody(png()));
        fragment.setNo("K7").requestKeyById();
        assertEquals("success", next());
        assertEquals("/Mobile/Qrcode/getById", path());
        ImageView qr = view.findViewById(R.id.key_drawable);
        // The drawable's intrinsic width equals size_qr_code in pixels, so the image is not scaled
        // by density.
        assertEquals(view.getResources().getDimensionPixelSize(R.dimen.size_qr_code), qr.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, view.findViewById(R.id.key_commercial).getVisibility());
        // The two fetches may arrive in either order, so the paths are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("/logo2.png", "/ad.png")), new HashSet<>(Arrays.asList(path(), path())));
    }

    @Test
    public void aKeyArrivingAfterTheFragmentIsRemovedStillReachesItsListener() throws Exception {
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null); // as in a host app whose first image comes with this key
        server.enqueue(new MockResponse().setBody(key("/logo3.png", "")));
        fragment.requestKey();
        // Only the key reply is queued. The removal runs before next pumps the looper, and the
        // listener must still receive success.
        fragment.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        fragment.getFragmentManager().executePendingTransactions();
        assertEquals("success", next());
    }
}
