/*
 * Tests HtmlInfoLoader against a local HttpServer that serves "/7.html" with whatever status and
 * body the test last set. lookUp runs a fresh loader on the stream URL and blocks on its result.
 * It then idles the main looper so the listener has stored the reported URL, code and TrackResult
 * in fields the asserts read. Each case sets status and page first, then looks up, then asserts.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The station lookup of live streams: a status page at the stream server's root ("7.html").
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlInfoLoaderTest {

    private HttpServer server;
    private String streamUrl;
    /**
     * These two are volatile because the server thread reads them while the test thread writes
     * them between lookups.
     */
    private volatile int status;
    private volatile String page;

    private String url;
    private int code;
    private TrackResult result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path is served, while streamUrl points at /live/stream.mp3, so the lookup must
        // reach the page at the server's root.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUp() throws Exception {
        HtmlInfoLoader loader = new HtmlInfoLoader(new PlaybackListener() {
            @Override
            public void onResponse(String responseUrl, int responseCode) {
                url = responseUrl;
                code = responseCode;
            }

            @Override
            public void onTrackResult(TrackResult trackResult) {
                result = trackResult;
            }
        });
        loader.execute(streamUrl);
        // get() waits for the background result; idling the main looper then runs what the loader
        // posted there, so url, code and result are set before the asserts.
        loader.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unusablePagesGiveEmptyResult() throws Exception {
        status = 200;
        page = "<html><body>Not a status page</body></html>";
        lookUp();
        assertEquals(streamUrl, url);
        // A 200 page that is not a status page is reported as -3, and a 404 as -1. Both hand over
        // the very TrackResult.empty() instance, hence assertSame.
        assertEquals(-3, code);
        assertSame(TrackResult.empty(), result);

        status = 404;
        page = "Not found";
        lookUp();
        assertEquals(streamUrl, url);
        assertEquals(-1, code);
        assertSame(TrackResult.empty(), result);
    }
}
