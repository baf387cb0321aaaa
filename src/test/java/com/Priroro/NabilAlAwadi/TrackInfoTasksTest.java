/*
 * Tests the background tasks that look up track info; each one hands its result to a callback that
 * appends to a shared list. The stats task reads a status page from a local HTTP server started
 * before each test and stopped after it. The asset and file tag tasks read tags through
 * Robolectric's metadata-retriever shadow, which is primed with tags or exceptions for each data
 * source. The helper run executes a task, blocks on its result, then idles the main looper so the
 * callback fires.
 */
package com.Priroro.NabilAlAwadi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    private static final String PATH = "/sdcard/Music/track.mp3";

    /**
     * Collects every callback result in order, nulls included, so the tests can count them and
     * index them by task.
     */
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String userAgent;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; stats reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer()
    {
        // Stops with no delay so the next test can start its own server.
        server.stop(0);
    }

    /** Executes the task, waits for its background work, then lets the main looper deliver the result. */
    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception
    {
        task.execute(params);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamMetadata stats(String page) throws Exception
    {
        // With a null page no context is registered, so the server answers 404 and the task must
        // fall back to empty.
        if (page != null)
        {
            server.createContext("/7.html", exchange -> {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        results.clear();
        // The stream URL carries only host and port; the handler answers at /7.html, so the task
        // must derive that path from it.
        run(new LocalTrackInfoTask(results::add), "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // Exactly one callback per execution, whether parsing succeeded or not.
        assertEquals(1, results.size());
        return (StreamMetadata) results.get(0);
    }

    private AssetFileDescriptor asset() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
        // Twelve zero bytes, of which the descriptor covers offsets 4 to 11.
        Files.write(file.toPath(), new byte[12]);
        // A track packed at an offset, as assets are in the app's package.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 8);
    }

    @Test
    public void statsTaskReadsTheSevenValuesOfTheStatusPage() throws Exception
    {
        // The title holds commas of its own, so only the first six commas may split:
        // 12,1,40,100,9,128 are the numbers, and "Artist - Song, Part 2, Live" is kept whole.
        StreamMetadata m = stats("<html><head></head><body>12,1,40,100,9,128,Artist - Song, Part 2, Live</body></html>");
        assertEquals(12, m.getCurrentListeners());
        assertEquals(1, m.getStreamStatus());
        assertEquals(40, m.getPeakListeners());
        assertEquals(100, m.getMaxListeners());
        assertEquals(9, m.getUniqueListeners());
        assertEquals(128, m.getBitrate());
        assertEquals("Artist - Song, Part 2, Live", m.getSongTitle());
        // The request must carry a browser-like User-Agent.
        assertTrue(userAgent.contains("Mozilla"));
    }

    @Test
    public void statsTaskGivesEmptyWithoutThePageOrForANonNumericField() throws Exception
    {
        // assertSame means both failures give the one shared empty instance, not a fresh object.
        assertSame(StreamMetadata.empty(), stats(null));
        // The fourth field, "none", is not a number, so the whole page is rejected.
        assertSame(StreamMetadata.empty(), stats("<html><body>12,1,40,none,9,128,Song</body></html>"));
    }

    @Test
    public void tagTasksGiveTheTagsOfTheirSourceAndEmptyForAMissingOne() throws Exception
    {
        AssetFileDescriptor afd = asset();
        // The first source must match asset()'s offset 4 and length 8 exactly, or the shadow finds
        // no metadata for the task's read.
        DataSource[] sources = { DataSource.toDataSource(afd.getFileDescriptor(), 4, 8), DataSource.toDataSource(PATH) };
        for (DataSource source : sources)
        {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        }
        // Only the asset source gets a genre, so the file task shows what a missing tag becomes.
        ShadowMediaMetadataRetriever.addMetadata(sources[0], METADATA_KEY_GENRE, "Nasheed");
        run(new AssetTrackInfoTask(results::add), afd);
        run(new FileInfoTask(results::add), PATH);
        assertEquals(2, results.size());
        for (Object result : results)
        {
            assertEquals("Artist", ((TrackInfo) result).getArtist());
            assertEquals("Album", ((TrackInfo) result).getAlbum());
            assertEquals("2001", ((TrackInfo) result).getYear());
        }
        assertEquals("Nasheed", ((TrackInfo) results.get(0)).getGenre());
        // A missing tag comes back as an empty string, not null.
        assertEquals("", ((TrackInfo) results.get(1)).getGenre());
    }

    @Test
    public void tagTasksGiveNullWhenTheSourceCannotBeRead() throws Exception
    {
        AssetFileDescriptor afd = asset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 4, 8),
                new IllegalArgumentException());
        // Both sources throw on read, so each task must still call back once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PATH), new IllegalArgumentException());
        run(new AssetTrackInfoTask(results::add), afd);
        run(new FileInfoTask(results::add), PATH);
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
    }
}
