/*
 * Calls Audio59357_PlaylistManager's onHandleIntent directly on the test thread and checks the
 * last broadcast it sends. The manager's static current playlist is the hand-off: tests set it
 * before SAVE and EXPAND and read it after LOAD and EXPAND. One test saves a playlist and loads it
 * back within and past an age limit. The other fills an item-less template from resource arrays,
 * saves it, and then checks that a CANCEL sent first turns the next expansion into an error.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String ACTION = "com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.";
    private static final String BROADCAST = "com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.";
    /**
     * Extra keys use a prefix without the Audio59357 segment that the action and broadcast
     * prefixes carry.
     */
    private static final String EXTRA = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.";
    private static final String FILE = "Audio59357_playlist.json";

    /**
     * JUnit makes a new test instance per test method, so each test gets a freshly created
     * manager.
     */
    private final Audio59357_PlaylistManager manager = Robolectric.buildService(Audio59357_PlaylistManager.class).create().get();

    // The worker thread's part of the host: the intent as the screen sends it, handed to the service.
    private Intent handle(Intent intent)
    {
        manager.onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last recorded broadcast is taken as the reply; an empty list makes get(-1) throw.
        return sent.get(sent.size() - 1);
    }

    private Intent load(String file, long maxAge)
    {
        // The age limit goes as a long extra in milliseconds.
        return handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void savedPlaylistLoadsWithinTheAgeLimitOnly() throws Exception
    {
        Playlist p = new Playlist.PlaylistExpander("list", "owner").setFolder("folder")
                .addTracks(new String[] { "a.mp3", "http://h/b.mp3" }, new String[] { "A", "B" }, new String[] { "", "" },
                        new String[] { "ASSET", "DOWNLOADABLE" }).build();
        // Index 1 is the DOWNLOADABLE item, which is checked again after loading through
        // getCurrentItem().
        p.setCurrentIndex(1);
        Audio59357_PlaylistManager.setCurrentPlaylist(p);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE)).getAction());

        // 86400000 ms is one day, well above the few milliseconds since the save.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", load(FILE, 86400000L).getAction());
        Playlist loaded = Audio59357_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, loaded);
        assertTrue(loaded.isSamePlaylist(p) && loaded.hasSameOrder(p));
        assertEquals("folder", loaded.getFolder());
        assertTrue(loaded.getCurrentItem().isDownloadable());
        // The age is that of the items, kept through save and load.
        assertEquals(new Playlist.PlaylistLoader(p).timestamp, new Playlist.PlaylistLoader(loaded).timestamp);

        // Sleeping 5 ms makes the saved items older than the 1 ms limit used next, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = load(FILE, 1L);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A file that was never saved gives NOT_FOUND even with no age limit to check.
        assertEquals("NOT_FOUND", load("missing.json", 0L).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFillsTheScreensTemplateFromItsArraysAndSavesItUnlessCancelled()
    {
        // The screen's item-less template, handed over before the EXPAND request.
        Playlist template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .setFolder("Audio59357/playlist_455231_378700_59357").setPlaylistMode(Playlist.PlaylistMode.SHUFFLE)
                .setRepeatMode(Playlist.RepeatMode.ALL_TRACKS).setOwner("Audio59357").build();
        Audio59357_PlaylistManager.setCurrentPlaylist(template);
        Intent expand = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio59357_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio59357_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio59357_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio59357_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED and the one before it is
        // PLAYLIST_EXPANDED, carrying the template's id.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(expand).getAction());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(template.getId(), sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio59357_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSamePlaylist(template));
        assertEquals(List.of(template.getFolder(), "Audio59357", "SHUFFLE", "ALL_TRACKS"), List.of(expanded.getFolder(),
                expanded.getName(), expanded.getPlaylistMode().name(), expanded.getRepeatMode().name()));
        // Item URIs stay relative file names; the folder is kept apart on the playlist.
        assertEquals("tone_1.wav", expanded.getUri(0));
        assertEquals(PlaylistStatus.SAVED, Audio59357_PlaylistManager.getStatus(manager));

        // CANCEL goes through onStartCommand rather than onHandleIntent, and the expansion handled
        // after it is expected to report CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent cancelled = handle(expand);
        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }
}
