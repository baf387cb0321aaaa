/*
 * Checks Playlist, its expander, AudioItem and PlaylistAdapter without a running service. The
 * tests cover building a playlist from a screen's resource arrays and showing its rows, moving
 * next and previous under the repeat and shuffle modes, comparing playlists and items, and
 * restoring an item from a Parcel. Remote M3U, PLS and RSS lists are served by a local JDK
 * HttpServer on a free port. The expander test expects each reachable list to be replaced in place
 * by its entries and an unreachable one to stay as written. The cancel test cancels from inside a
 * request and expects the entries after it to be left out.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Priroro.NabilAlAwadi.Playlist.AdvanceReason;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist.PlaylistExpander expander(String[] files, String... types)
    {
        // Five titles but only one description; rows are matched to titles by position, so row 3
        // of a list gets "T3".
        return new Playlist.PlaylistExpander("list", "owner").addTracks(files, new String[] { "T0", "T1", "T2", "T3", "T4" },
                new String[] { "D0" }, types);
    }

    private static List<String> uris(Playlist p)
    {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++)
            uris.add(p.getUri(i));
        return uris;
    }

    @Test
    public void screenArraysGiveThePlaylistAndItsRows() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The Audio59354 arrays are expected to need no expansion, while the Audio59357 ones do.
        assertFalse(Playlist.isExpandable(app, R.array.Audio59354_track_types, R.array.Audio59354_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio59357_track_types, R.array.Audio59357_track_files));
        Playlist p = new Playlist.PlaylistExpander(app).setFolder("Audio59354/playlist_455231_378700_59354")
                .setResources(app, R.array.Audio59354_track_files, R.array.Audio59354_track_titles,
                        R.array.Audio59354_track_descriptions, R.array.Audio59354_track_types).build();
        assertEquals(2, p.size());
        AudioItem first = p.getItem(0);
        assertTrue(first.isAsset());
        // Opening the asset throws IOException unless folder plus item URI names a real asset.
        app.getAssets().open(p.getFolder() + "/" + first.getUri()).close();
        p.setCurrentIndex(1);
        p.setPlaybackState(AudioService.PlaybackState.Paused);
        PlaylistAdapter adapter = new PlaylistAdapter(app, p, R.layout.audio_list_row_audio59354);
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(first.getDescription(), ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Row 0 is not the current item, so its marker is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.row_marker).getVisibility());
        // Row 0's view is passed back as convertView with no parent; the current paused item 1 is
        // expected to show the pause icon.
        ImageView marker = (ImageView) adapter.getView(1, row, null).findViewById(R.id.row_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(marker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes()
    {
        Playlist p = expander(new String[] { "a.mp3", "b.mp3", "c.mp3" }, "ASSET", "ASSET", "ASSET").build();
        // A new playlist has no current item (-1), and an automatic next moves it to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // previous() from index 0 wraps to the last item, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // OFF: a completed last track ends the playlist, a skip starts it over.
        assertFalse(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: a completed track repeats (index stays 0), while a manual skip still moves on
        // to 1.
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: completing the last item (2) wraps to 0.
        p.setCurrentIndex(2);
        assertTrue(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // Shuffle reorders the items; the current one stays current and each is played once.
        AudioItem current = p.getCurrentItem();
        p.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        HashSet<String> played = new HashSet<String>();
        // next() runs after each add, so the three adds record items 0, 1 and 2 of the shuffled
        // order.
        for (int i = 0; i < 3; i++, p.next(AdvanceReason.AUTOMATIC))
            played.add(p.getCurrentItem().getUri());
        assertEquals(3, played.size());
        // Index 3 is past the end of three items and leaves no current item (-1).
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        // An empty playlist has nothing to move to, even on a manual skip.
        assertFalse(expander(new String[0]).build().next(AdvanceReason.MANUAL));
    }

    @Test
    public void playlistsAndItemsCompareByIdOrLocation()
    {
        Playlist p = expander(new String[] { "a.mp3", "b.mp3" }, "ASSET", "ASSET").build();
        Playlist same = expander(new String[] { "a.mp3", "b.mp3" }, "ASSET", "ASSET").build();
        Playlist reversed = expander(new String[] { "b.mp3", "a.mp3" }, "ASSET", "ASSET").build();
        // isSamePlaylist ignores item order but not the playlist name; hasSameOrder also compares
        // the order.
        assertTrue(p.isSamePlaylist(reversed));
        assertFalse(p.isSamePlaylist(new Playlist.PlaylistExpander("other", "owner").build()));
        assertTrue(p.hasSameOrder(same));
        assertFalse(p.hasSameOrder(reversed));
        // A restored item is another object at the same location.
        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        // The read position is rewound so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertNotSame(p.getItem(1), copy);
        assertTrue(AudioItem.isSame(copy, p.getItem(1)));
        // The lookup is expected to ignore case: "B.MP3" finds "b.mp3" at index 1.
        assertEquals(1, p.indexOfUri("B.MP3"));
        assertEquals("T1", copy.getTitle());
        assertFalse(AudioItem.isSame(AudioItem.empty(), copy));
    }

    @Test
    public void expandsM3uPlsAndRssFeedsAndKeepsAnUnreadableEntry() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two entries, only the first with an #EXTINF title; the blank line between them gives no
        // entry.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:10,One\nhttp://h/1.mp3\n\nhttp://h/2.mp3\n");
        serve(server, "/radio.pls", "[playlist]\nFile1=http://h/live\nTitle1=Live\nNumberOfEntries=1\n");
        serve(server, "/feed", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title><item>"
                + "<title>Ep</title><description>About</description><author>Host</author>"
                + "<enclosure url=\"http://h/ep.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            Playlist p = expander(new String[] { base + "/list.m3u", base + "/radio.pls", base + "/feed", base + "/gone.m3u", "a.mp3" },
                    "EXPANDABLE", "LIVE_STREAM", "EXPANDABLE", "EXPANDABLE", "ASSET").build();
            // Traced: list.m3u gives 1.mp3 and 2.mp3, radio.pls gives live, feed gives ep.mp3,
            // gone.m3u has no handler and stays as written, and a.mp3 is kept, so six items come
            // from five rows.
            assertEquals(List.of("http://h/1.mp3", "http://h/2.mp3", "http://h/live", "http://h/ep.mp3", base + "/gone.m3u", "a.mp3"), uris(p));
            assertEquals("One", p.getItem(0).getTitle());
            // The untitled M3U entry takes row 0's title and its description, "D0".
            assertEquals("T0", p.getItem(1).getTitle());
            assertEquals("D0", p.getItem(1).getDescription());
            assertTrue(p.getItem(1).isDownloadable());
            assertEquals("Live", p.getItem(2).getTitle());
            // The PLS row was typed LIVE_STREAM, and its entry is expected to be a live stream.
            assertTrue(p.getItem(2).getSource().isLiveStream());
            AudioItem episode = p.getItem(3);
            // The episode's title, description and author come from the RSS item, and its album
            // from the channel title.
            assertEquals(List.of("Ep", "About", "Host", "Show"), List.of(episode.getTitle(), episode.getDescription(), episode.getArtist(), episode.getAlbum()));
            assertEquals("T3", p.getItem(4).getTitle());
            // The unreachable list keeps its row title "T3" and stays expandable.
            assertTrue(p.getItem(4).getSource().isExpandable());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsTheExpansionBetweenEntries() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array lets the handler lambda reach the expander, which is created only after
        // the server starts.
        final Playlist.PlaylistExpander[] running = new Playlist.PlaylistExpander[1];
        final List<String> asked = new ArrayList<String>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // Cancelling while the first request is served stops the expander before it asks for
            // the second list.
            running[0].cancel();
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            running[0] = new Playlist.PlaylistExpander("list", "owner");
            // Empty title and description arrays leave both rows without either.
            Playlist p = running[0].addTracks(new String[] { base + "/first.m3u", base + "/second.m3u" }, new String[0],
                    new String[0], new String[] { "EXPANDABLE", "EXPANDABLE" }).build();
            assertTrue(running[0].isCancelled());
            assertEquals(List.of("/first.m3u"), asked);
            // The first list, whose expansion was cancelled, is kept under its own URL, and the
            // second row is left out.
            assertEquals(List.of(base + "/first.m3u"), uris(p));
        }
        finally
        {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body)
    {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent before the body, and closing the exchange ends the
            // response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
