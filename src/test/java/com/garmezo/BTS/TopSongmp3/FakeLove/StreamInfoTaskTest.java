/*
 * Tests StreamInfoTask against a local HTTP server that serves the page field at /7.html and
 * answers 404 everywhere else. run() points the task at /live on that server, records each
 * listener call in calls and pumps the main looper until a track arrives. The status test passes
 * only if the task fetches /7.html on the stream's host.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String page;
    /**
     * Holds a track for onLoaded, or the source followed by the code for onError, in call order.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which run() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets an empty body, and the next line turns that into a 404.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? page.getBytes("ISO-8859-1") : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the task on the stream's uri and waits (10 s at most) for its last callback. */
    private String run() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        new StreamInfoTask(new StreamInfoTask.LoadListener() {
            @Override
            public void onLoaded(ResolvedTrack track) {
                calls.add(track);
            }

            @Override
            public void onError(String source, int code) {
                calls.add(source);
                calls.add(code);
            }
        }).execute(uri);
        long end = System.currentTimeMillis() + 10000;
        // Stops once the last entry is a track or after 10 s; on errors the task is expected to
        // deliver an empty track after onError, which ends the wait too.
        while ((calls.isEmpty() || !(calls.get(calls.size() - 1) instanceof ResolvedTrack)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs the callbacks posted to the main thread, where the listener gets called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return uri;
    }

    @Test
    public void readsTheShoutcastStatusPage() throws Exception {
        // Body fields in order: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate; the
        // rest, comma included, is the title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song, live</body></html>";
        run();
        assertEquals(1, calls.size());
        ResolvedTrack track = (ResolvedTrack) calls.get(0);
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Band - Song, live", track.getSongTitle());
    }

    @Test
    public void anotherPageGivesErrorNot7HtmlThenEmpty() throws Exception {
        page = "<html><body>Not a status page</body></html>";
        String uri = run();
        // Expects onError (uri, code) followed by onLoaded; assertSame requires empty() to return
        // the same instance each time.
        assertEquals(3, calls.size());
        assertEquals(uri, calls.get(0));
        assertEquals(StreamInfoTask.ERROR_NOT_7_HTML, calls.get(1));
        assertSame(ResolvedTrack.empty(), calls.get(2));
    }
}
