/*
 * Exercises KeyGenerator, KeyFetcher and KeyInvalid against a MockWebServer on the SDK's
 * configured port. Most tests queue a canned JSON reply, make one call, take the listener's result
 * and then check the path and form body the server received. Others cover listeners passed per
 * call, argument checks answered locally, a body status other than 200, and how HTTP and network
 * failures become listener codes.
 */
package com.beltabex.sdk.fetcher;

import com.beltabex.sdk.Recorder;
import com.beltabex.sdk.domain.pojo.QRCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.beltabex.sdk.Recorder.assertRequest;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeyRequestsTest {
    /**
     * The key reply has a QRCode payload with an empty commercial address.
     */
    private static final String KEY = "{\"status\":200,\"info\":\"ok\",\"data\":{\"data\":\"BTX-K7\","
            + "\"address\":\"Block 2, Room 301\",\"logo\":\"http://h/logo.png\",\"commercial\":\"\"}}";
    /**
     * Cancels succeed with a null payload.
     */
    private static final String DONE = "{\"status\":200,\"info\":\"ok\",\"data\":null}";

    private MockWebServer server;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The port is fixed, so each test binds it again here and must release it in tearDown.
        server = Recorder.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(String body) {
        // Queued responses are served in order, one per request.
        server.enqueue(new MockResponse().setBody(body));
    }

    private void assertKey(Object got) {
        QRCode code = (QRCode) got;
        assertEquals("BTX-K7", code.getData());
        assertEquals("Block 2, Room 301", code.getAddress());
        assertEquals("http://h/logo.png", code.getLogo());
    }

    @Test
    public void createIssuesAKey() throws Exception {
        answer("{\"status\":200,\"info\":\"ok\",\"data\":\"K7\"}");
        new KeyGenerator("u1", "t0k3n", "C01", recorder).create("13800138000", "301", "2026-12-14 10:00", "2026-12-15 10:00");
        assertEquals("K7", recorder.next());
        assertRequest(server, "/Mobile/Qrcode/create");
    }

    @Test
    public void getFetchesTheKeyOfARoom() throws Exception {
        answer(KEY);
        // This overload takes two more arguments before the room than the four-argument form used
        // in the overlap test.
        new KeyFetcher("u1", "t0k3n", "C01", recorder).get("13800138000", "B2", "F3", "301", "2026-12-14 10:00", "2026-12-15 10:00");
        assertKey(recorder.next());
        assertRequest(server, "/Mobile/Qrcode/getByRoom");
    }

    @Test
    public void getByIdFetchesAKeyByItsNumber() throws Exception {
        answer(KEY);
        // This constructor takes no community, so getById is given one per call.
        new KeyFetcher("u1", "t0k3n", recorder).getById("C01", "K7");
        assertKey(recorder.next());
        assertRequest(server, "/Mobile/Qrcode/getById");
    }

    @Test
    public void cancelByRoomCancelsTheKeysOfARoom() throws Exception {
        answer(DONE);
        new KeyInvalid("u1", "t0k3n", "C01", recorder).cancelByRoom("13800138000", "301", "2026-12-14 10:00", "2026-12-15 10:00");
        assertEquals("success", recorder.next());
        assertRequest(server, "/Mobile/Qrcode/cancelByRoom");
    }

    @Test
    public void cancelByIdCancelsAKeyByItsNumber() throws Exception {
        answer(DONE);
        new KeyInvalid("u1", "t0k3n", recorder).cancelById("K7");
        assertEquals("success", recorder.next());
        assertRequest(server, "/Mobile/Qrcode/cancelById");
    }

    @Test
    public void overlappingCallsEachAnswerTheListenerTheyWereGiven() throws Exception {
        // A dispatcher replaces the queue and answers by path, because six overlapping calls can
        // reach the server in any order.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // A path ending in "create" gets a key number, one containing "get" gets KEY, and
                // anything else gets DONE.
                return new MockResponse().setBody(path.endsWith("create") ? "{\"status\":200,\"data\":\"K7\"}" : path.contains("get") ? KEY : DONE);
            }
        });
        Recorder second = new Recorder();
        KeyGenerator generator = new KeyGenerator("u1", "t0k3n", "C01", recorder);
        generator.create("13800138000", "301", "s", "e");
        // A listener passed as the last argument serves only that call. The instance listener
        // still serves the others, so each Recorder should get three results.
        generator.create("13800138000", "C01", null, null, "302", "s", "e", second);
        KeyFetcher fetcher = new KeyFetcher("u1", "t0k3n", "C01", recorder);
        fetcher.get("13800138000", "301", "s", "e");
        fetcher.getById("C01", "K7", second);
        KeyInvalid invalid = new KeyInvalid("u1", "t0k3n", "C01", recorder);
        invalid.cancelByRoom("13800138000", "301", "s", "e");
        invalid.cancelById("K7", second);
        // Only the count is checked: three results must reach each Recorder within the timeout, in
        // any order.
        for (int i = 0; i < 3; i++) {
            recorder.next();
            second.next();
        }
    }

    @Test
    public void aMissingMobileCommunityOrRoomGives400AndSendsNothing() throws Exception {
        // The three calls have an empty mobile, no community at all, and a null room.
        new KeyGenerator("u1", "t0k3n", "C01", recorder).create("", "301", "s", "e");
        new KeyFetcher("u1", "t0k3n", recorder).get("13800138000", "301", "s", "e");
        new KeyInvalid("u1", "t0k3n", "C01", recorder).cancelByRoom("13800138000", null, "s", "e");
        for (int i = 0; i < 3; i++) {
            assertEquals("400 参数错误", recorder.next());
        }
        // A count of zero shows that these checks answer before any request is sent.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aBodyStatusOtherThan200PassesInfoAndStatusOn() throws Exception {
        // The HTTP status is 200, but the body's status and info reach the listener, giving "404
        // no key".
        answer("{\"status\":404,\"info\":\"no key\",\"data\":null}");
        new KeyFetcher("u1", "t0k3n", recorder).getById("C01", "K7");
        assertEquals("404 no key", recorder.next());
    }

    @Test
    public void httpAndNetworkFailuresGiveTheCodesOfResponseCommon() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setBody("<html>"));
        // The first three expectations cover HTTP 401, 404 and 502. The last covers a 200 whose
        // "<html>" body cannot be parsed.
        String[] expected = {"401 请求验证出错", "400 请求错误", "500 服务器内部错误", "500 服务器内部错误"};
        KeyInvalid invalid = new KeyInvalid("u1", "t0k3n", recorder);
        for (String outcome : expected) {
            invalid.cancelById("K7");
            assertEquals(outcome, recorder.next());
        }
        // With the server shut down the connection fails, and that is reported with code 403.
        server.shutdown();
        invalid.cancelById("K7");
        assertEquals("403 网络连接不可用", recorder.next());
    }
}
