/*
 * Before each test, starts MockWebServer and points the app's host property at it. It then serves
 * a three-file list and builds MainActivity with an extra X-Game-Client header. Last, it waits
 * until the start sync has loaded the host page. Replies are looked up by exact request path in
 * the shared replies map, so subclasses change answers by putting into it; any other path gets
 * 404. The start sequence's requests are kept in startRequests, and takeAll drains later requests
 * so each test sees only its own.
 */
package info.zenberex.fwe.tekikareEn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/*
 * Starts MainActivity against MockWebServer, the game server's stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String FILE_LIST = "/game/manageapi/filelist";
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> replies = new ConcurrentHashMap<>(); // path -> reply
    /**
     * The requests made by the start sync, in arrival order; the first is the file list.
     */
    List<RecordedRequest> startRequests;
    String host;
    MainActivity activity;
    ShadowWebView webView;

    @Before
    public void startApp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse reply = replies.get(request.getPath());
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        host = server.url("/").toString();
        // Must be set before the activity is built, because onCreate reads the host at once to
        // start the sync.
        System.setProperty("tekikareEn.host", host);
        serveFiles("bgm.mp3", "1", "se.mp3", "1", "voice.mp3", "1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Put in through controller.get() before setup() runs onCreate, so even the first
        // file-list request carries the header.
        controller.get().webViewClient.headers.put("X-Game-Client", "tekikare");
        activity = controller.setup().get();
        webView = shadowOf(activity.mainWebView);
        // The host page is loaded only from the sync callback, so this also waits for the whole
        // start sync.
        waitFor(() -> host.equals(webView.getLastLoadedUrl()));
        startRequests = takeAll();
    }

    // The requests the server has had since the last call.
    List<RecordedRequest> takeAll() throws InterruptedException {
        List<RecordedRequest> requests = new ArrayList<>();
        // With a timeout of 0, takeRequest returns null as soon as the queue is empty, which ends
        // the loop.
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) requests.add(r);
        return requests;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    // Serves a file list of (name, last_modified) pairs, each file's body being "name@last_modified".
    void serveFiles(String... nameAndModified) {
        StringBuilder json = new StringBuilder("[");
        // Arguments come in (name, last_modified) pairs; an odd count fails on nameAndModified[i +
        // 1].
        for (int i = 0; i < nameAndModified.length; i += 2) {
            // For example, ("bgm.mp3", "2") serves "bgm.mp3@2" at /sound/bgm.mp3, and its size is
            // listed as "9".
            String name = nameAndModified[i], body = name + "@" + nameAndModified[i + 1];
            replies.put("/sound/" + name, new MockResponse().setBody(body));
            json.append(i == 0 ? "" : ",").append(String.format(
                    "{\"filename\":\"%s\",\"size\":\"%d\",\"last_modified\":\"%s\",\"download\":\"%s\"}",
                    name, body.length(), nameAndModified[i + 1], server.url("/sound/" + name)));
        }
        // Replaces only the list reply; /sound replies from earlier calls stay in the map.
        replies.put(FILE_LIST, new MockResponse().setBody(json.append("]").toString()));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of running queued main-looper tasks and sleeping 10 ms, about 10
        // seconds, because downloads finish on other threads.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(done.getAsBoolean());
    }
}
