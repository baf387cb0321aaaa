/*
 * Runs the Audio59357 screen through a ScreenHost against a local HTTP server that answers two
 * paths: a stream status page and an M3U feed. The status page supplies the live entry's track
 * info, and the feed supplies the tracks the remote playlist expands into. Each test gets a fresh
 * server and screen, and the server is stopped afterwards so the port is free for the next test.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

/**
 * Audio59357's playlist holds a live stream, a downloadable track and a remote playlist on port 18357 of
 * this machine; the server there is started by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio59357Test
{
    private HttpServer server;
    private ScreenHost host;

    @Before
    public void open() throws Exception
    {
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18357), 0);
        // Comma-separated values in StreamMetadata's order: 4 current listeners, status 1, 12
        // peak, 100 maximum, 9 unique, bitrate 128, then the song title.
        serve("/7.html", "<html><body>4,1,12,100,9,128,Morning Nasheed</body></html>");
        // The two tracks whose titles should replace the remote playlist's row after expansion.
        serve("/feed.m3u", "#EXTM3U\n#EXTINF:60,Feed track one\nhttp://localhost:18357/one.mp3\n"
                + "#EXTINF:60,Feed track two\nhttp://localhost:18357/two.mp3\n");
        server.start();
        host = new ScreenHost();
        host.open("com.Priroro.NabilAlAwadi.Audio59357");
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void serve(String path, String body)
    {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Giving the length up front makes the exchange send a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void trackInfoOfTheLiveEntryShowsTheStreamStatistics() throws Exception
    {
        // Row 2 is the live stream, and the assertion shows that option 6 of its row menu opens
        // the track info.
        host.pickRowOption(2, 6);
        String nl = System.getProperty("line.separator");
        // Status 1 is non-zero, so the online text is expected. The current-listeners line is
        // formatted with 4 current and 9 unique listeners.
        String stats = host.app.getString(R.string.metadata_status_online) + nl
                + host.app.getString(R.string.metadata_current_listeners, 4, 9) + nl
                + host.app.getString(R.string.metadata_peak_listeners, 12) + nl
                + host.app.getString(R.string.metadata_max_listeners, 100) + nl
                + host.app.getString(R.string.metadata_bitrate, 128);
        // The first field joins the entry's title and the stream's current song with a blank line
        // between them.
        assertEquals(Arrays.asList("Audio59357 live stream" + nl + nl + "Morning Nasheed", "", "", "", stats),
                host.closeTrackInfo());
    }

    @Test
    public void turningTheScreenWhileTheTrackInfoIsFetchedShowsTheListAgain() throws Exception
    {
        // The lookup stays running, so its progress dialog is still shown when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        // Row 0 is the first tone. Its info lookup never finishes, because the overridden executor
        // drops every task.
        host.pickRowOption(0, 6);
        host.rotate();
        // After the turn, the list shows the feed's two tracks where the remote playlist was.
        assertEquals(Arrays.asList("Audio59357 tone 1", "Audio59357 tone 2", "Audio59357 live stream",
                "Audio59357 downloadable track", "Feed track one", "Feed track two"), host.rows());
    }

    @Test
    public void refreshReplacesTheRemotePlaylistByItsTracks() throws Exception
    {
        // Refresh starts the expansion, which fetches feed.m3u from the local server.
        host.pickOption(R.id.refresh);
        assertEquals(Arrays.asList("Audio59357 tone 1", "Audio59357 tone 2", "Audio59357 live stream",
                "Audio59357 downloadable track", "Feed track one", "Feed track two"), host.rows());
    }
}
