/*
 * Exercises the audio cache service end to end against a local HTTP server bound to a free
 * loopback port. The service's start commands only record intents for its worker services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader), so each test pulls the next recorded intent
 * and either calls onHandleIntent on the test thread, which finishes the job before returning, or
 * passes it to the downloader's onStartCommand, which runs it on the IntentService worker thread.
 * Worker broadcasts reach the service only when the main looper is idled, so state checks idle
 * first or poll with await.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.Priroro.NabilAlAwadi.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Every path not starting with /slow serves these bytes exactly once, so a finished download
     * must equal them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 makes the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only a path ending in .html gets text/html; the refused-type case expects it to end
            // in ERROR, while every other path is served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown length, so a slow path
            // can keep streaming until the client stops.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : AUDIO.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                // The slow file keeps coming until the client stops reading
                for (int i = 0; i < (path.startsWith("/slow") ? 1000 : 1); i++)
                {
                    body.write(AUDIO);
                    body.flush();
                    Thread.sleep(path.startsWith("/slow") ? 10 : 0);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A new service per test, with onCreate already run by create().
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server without waiting for exchanges still open, such as a slow
        // body.
        server.stop(0);
    }

    private Intent toService(String action, String extra, String value)
    {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    /** The intent the service started next, asserted to go to the given worker. */
    private Intent started(Class<?> worker)
    {
        // Takes the oldest recorded started intent and checks its target class, so a job sent to
        // the wrong worker fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void idle()
    {
        // Runs what is queued on the main looper, which is where the workers' broadcasts get
        // delivered to the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as work on other threads finishes. */
    private void await(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> broadcasts()
    {
        // Lists every broadcast since the start of the test or the last clear, in the order sent.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    /** Has the service download the uri and runs the downloader's job on this thread. */
    private void download(String uri)
    {
        service.onStartCommand(toService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        // Run directly, the download and its broadcasts finish before this returns; idle then
        // delivers them.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(started(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadsIntoTheCacheAndDeletesTheCachedFile() throws Exception
    {
        String uri = base + "track.mp3";
        download(uri);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getPath(uri));
        // The file is named after the last segment of the uri and placed in the audio directory.
        assertEquals(new File(service.getAudioDirectory(), "track.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts().contains(AudioCacheService.ACTION_DOWNLOADED));

        service.onStartCommand(toService(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        // Polled, as the delete does not finish on this thread.
        await(() -> service.getStatus(uri) == CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts().contains(AudioCacheService.ACTION_DELETED));
    }

    @Test
    public void refusedTypeOrUnreachableUrlGivesError() throws Exception
    {
        int closedPort;
        // Binds a free port and closes it again, so a connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        // page.html fails on its content type and gone.mp3 fails to connect; both must end in
        // ERROR with no file at the cached path.
        for (String uri : new String[] {base + "page.html", "http://127.0.0.1:" + closedPort + "/gone.mp3"})
        {
            download(uri);
            assertEquals(uri, CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(broadcasts().contains(AudioCacheService.ACTION_ERROR));
    }

    @Test
    public void cancelsARunningDownload() throws Exception
    {
        String uri = base + "slow.mp3";
        service.onStartCommand(toService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The host hands the job to the downloader's worker thread
        downloader.onStartCommand(started(FileDownloader.class), 0, 1);
        await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // The service's cancel reaches the downloader's onStartCommand here, which marks the uri
        // cancelled on this thread; the running read loop sees it before its next read, deletes
        // the part file and broadcasts the cancel.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        await(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // The downloader writes into this part file before renaming it, so its absence shows the
        // partial data was deleted.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void cancelsADownloadQueuedBehindAnotherAndDownloadsItWhenAskedAgain() throws Exception
    {
        String running = base + "slow.mp3", queued = base + "track.mp3";
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        service.onStartCommand(toService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, running), 0, 1);
        downloader.onStartCommand(started(FileDownloader.class), 0, 1);
        await(() -> service.getStatus(running) == CacheState.DOWNLOADING);
        service.onStartCommand(toService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, queued), 0, 2);
        // The worker's queue is now: the slow job, then the queued job.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);

        // The cache service sends no cancel for a queued item, so the downloader is asked directly
        downloader.onStartCommand(new Intent(AudioCacheService.DOWNLOAD_ACTION_CANCEL, null, app, FileDownloader.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, queued), 0, 3);
        service.cancelDownload(running);
        downloader.onStartCommand(started(FileDownloader.class), 0, 4);
        await(() -> service.getStatus(running) == CacheState.CANCELLED && service.getStatus(queued) == CacheState.CANCELLED);
        assertFalse(new File(service.getPath(queued)).exists());

        // Asked again, the queued uri downloads, because the earlier cancel intent ran before this
        // job and took the uri out of the cancelled set.
        service.onStartCommand(toService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, queued), 0, 5);
        downloader.onStartCommand(started(FileDownloader.class), 0, 5);
        await(() -> service.getStatus(queued) == CacheState.DOWNLOADED);
    }

    @Test
    public void savedMapLoadsBackInANewServiceAndAMissingFileLoadsEmpty() throws Exception
    {
        String uri = base + "kept.mp3";
        service.setLocal(uri, true);
        service.setPath(uri, "/music/kept.mp3");
        // 42 is an arbitrary progress value that must survive the save, the load and the parcel
        // round trip.
        service.setProgressStatus(uri, 42, CacheState.DOWNLOADED);
        service.onStartCommand(toService(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "list.dat"), 0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
        assertTrue(broadcasts().contains(AudioCacheService.ACTION_SAVED));

        // A second service loads the file, so nothing comes from the first service's memory.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        load(other, "list.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
        assertEquals("kept.mp3", other.getFileName(uri));

        // Across processes the map travels as a parcel
        Intent loaded = shadowOf(app).getBroadcastIntents().get(broadcasts().lastIndexOf(AudioCacheService.LOADER_BROADCAST_LOADED));
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) loaded.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE)).writeToParcel(parcel, 0);
        // Rewinds the parcel; without it, reading would start after the data just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/music/kept.mp3", copy.getPath(uri));
        assertEquals(42, copy.getItem(uri).progress);

        // Cleared so the next check sees only the broadcasts of the second load.
        shadowOf(app).clearBroadcastIntents();
        // A file never saved loads as an empty map, which is still announced as loaded.
        load(other, "never-saved.dat");
        assertFalse(other.contains(uri));
        assertTrue(broadcasts().contains(AudioCacheService.ACTION_LOADED));
    }

    private void load(AudioCacheService target, String name)
    {
        target.onStartCommand(toService(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, name), 0, 1);
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
        idle();
    }
}
