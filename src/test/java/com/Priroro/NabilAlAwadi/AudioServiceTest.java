/*
 * Drives AudioService and SoundboardService under Robolectric and checks playback state, the
 * player, positions and broadcasts. setUp registers the two tone assets with the shadow
 * MediaPlayer so each decodes as a 3 s clip. bind builds a service, connects to it through the
 * shadow binder and stores it in `service`, which play, send and the tests all read, so bind runs
 * first in every test. play hands a playlist over and sends the play intent, and the tests then
 * move the main looper's clock and read what changed. broadcast removes the intents it reads, so
 * each call sees only those sent since the previous call.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix shared by the actions, extras, broadcasts and playlist owner used below; broadcast()
     * and play() prepend it to short names.
     */
    private static final String P = "com.Priroro.NabilAlAwadi.";
    /**
     * Asset folder of the tone files, used both to look up their offsets here and as the playlist
     * folder in tones().
     */
    private static final String FOLDER = "Audio59354/playlist_455231_378700_59354";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The host decodes the tones: each asset, known by its place in the package, lasts 3 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] { "tone_1.wav", "tone_2.wav" })
        {
            // The offset read here has to equal the one the transform receives when the service
            // opens the same asset, or the key below would not match. MediaInfo(3000, 0) gives a
            // 3000 ms length and no preparation delay.
            long offset = app.getAssets().openFd(FOLDER + "/" + tone).getStartOffset();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    private <T extends AudioService> T bind(Class<T> type)
    {
        // The service is created first so its onBind binder can be registered; bindService then
        // hands that binder to the connection.
        T created = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), created.onBind(null));
        // A list works as a holder the anonymous connection can fill, since a local variable it
        // captures must be effectively final.
        final List<AudioService> bound = new ArrayList<AudioService>();
        app.bindService(new Intent(P + "audio.action.START", null, app, type), new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder b)
            {
                bound.add((AudioService) ((ServiceBinder) b).getService());
            }

            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // The host records a bind as a start too; it reaches no onStartCommand.
        shadowOf(app).clearStartedServices();
        // onServiceConnected is posted to the main looper, so without this idle `bound` stays
        // empty and get(0) throws.
        idle();
        service = bound.get(0);
        return type.cast(service);
    }

    private static Playlist tones(Playlist.RepeatMode repeat)
    {
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).setFolder(FOLDER)
                .setResources(RuntimeEnvironment.getApplication(), R.array.Audio59354_track_files,
                        R.array.Audio59354_track_titles, R.array.Audio59354_track_descriptions,
                        R.array.Audio59354_track_types)
                .setRepeatMode(repeat).setOwner(P + "Audio59354").build();
    }

    // As a screen does: hand over the playlist, then start the service with the action.
    private void play(Playlist playlist, int index)
    {
        service.setPlaylist(playlist);
        service.updatePlaylist();
        service.setAutoPlay(false);
        // The track index travels as an int extra under the prefixed TRACK_INDEX key.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent)
    {
        app.startService(intent);
        // startService only records the intent, so it is taken back off the queue and handed to
        // onStartCommand here with startId 1; the idle then runs whatever that posted.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    private static void idle()
    {
        // idle() runs only tasks already due and never moves the clock; tests call idleFor when a
        // track has to play on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcast(String action, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((P + action).equals(i.getAction()))
                values.add(String.valueOf(i.getExtras().get(P + extra)));
        // Cleared so the next call returns only later broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return values;
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilItComesBack()
    {
        bind(AudioService.class);
        play(tones(Playlist.RepeatMode.OFF), 0);
        // play() must have requested audio focus, or there is no last request to take the listener
        // from.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying() && service.player.isPlaying());
        // After a permanent loss the later gain is expected to leave playback paused, unlike the
        // transient case above.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void pauseKeepsTheTrackAndPlayResumesIt()
    {
        bind(AudioService.class);
        Playlist p = tones(Playlist.RepeatMode.OFF);
        play(p, 0);
        // One second of playback, so the position checked after resuming is 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AudioPlayer player = service.player;

        send(new Intent(service.getPauseAction(), null, app, service.getClass()));
        assertFalse(player.isPlaying());
        assertTrue(service.isPaused() && service.hasTrack());
        play(p, 0);

        assertSame(player, service.player);
        assertTrue(player.isPlaying());
        assertEquals(1000, service.getPosition());
        // The first Preparing/Playing pair comes from the first play, Paused from the pause
        // intent, and only Playing from the second play, since the track was kept.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"),
                broadcast("broadcast.STATE_CHANGED", "extra.STATE"));
    }

    @Test
    public void completionWithRepeatOffGoesOnAndStopsAfterTheLastTrack()
    {
        bind(AudioService.class);
        Playlist p = tones(Playlist.RepeatMode.OFF);
        play(p, 0);
        // 3000 ms is one tone's length: the first completes and playback moves on to item 1, then
        // the second completes and, with repeat off, stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSame(p.getItem(1), service.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void seekMovesAPreparedTrackOnlyAndNoLiveStream()
    {
        bind(AudioService.class);
        // A seek with nothing loaded is expected to do nothing and not throw.
        service.seekTo(500);
        // A track still preparing, then a live stream, which has no length: neither is moved.
        String slow = "http://localhost/slow.mp3";
        String live = "http://localhost/live";
        // MediaInfo(3000, 1000) delays preparation by 1000 ms, and play() idles without moving the
        // clock, so the track is still preparing at the seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // A length of -1 marks the stream as having no length.
        stream.scheduleInfoAtOffset(3600000, 0, 0); // plays on for an hour instead of ending at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), stream);
        Playlist p = new Playlist.PlaylistExpander(app).addTracks(new String[] { slow, live }, new String[] { "Slow", "Live" },
                new String[] { "", "" }, new String[] { "DOWNLOADABLE", "LIVE_STREAM" }).build();
        for (int i = 0; i < 2; i++)
        {
            play(p, i);
            // Drains earlier position broadcasts so the check after the seek sees only its own.
            broadcast("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION");
            service.seekTo(2000);
            idle();
            assertTrue(broadcast("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION").isEmpty());
        }

        play(tones(Playlist.RepeatMode.OFF), 0);
        broadcast("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION");
        service.seekTo(2000);
        idle();
        // With a prepared tone the seek lands, and exactly one position broadcast carries 2000.
        assertEquals(2000, service.getPosition());
        assertEquals(List.of("2000"), broadcast("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION"));
    }

    @Test
    public void aSourceThatCannotBeOpenedOrPlayedGivesError() throws Exception
    {
        bind(AudioService.class);
        // A play action with no playlist set is expected to report error_no_playlist.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()));
        assertEquals(List.of(app.getString(R.string.error_no_playlist)),
                broadcast("broadcast.ERROR", "extra.ERROR_MESSAGE"));

        String url = "http://localhost/missing.mp3";
        // setDataSource for this URL throws the IOException, so the service reports
        // error_cannot_play with the track title and ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        play(new Playlist.PlaylistExpander(app).addTracks(new String[] { url }, new String[] { "Gone" },
                new String[] { "" }, new String[] { "DOWNLOADABLE" }).build(), 0);
        assertEquals(List.of(app.getString(R.string.error_cannot_play, "Gone")),
                broadcast("broadcast.ERROR", "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysOnItsPlayActionAndRestartsWhenPlayedAgain()
    {
        SoundboardService soundboard = bind(SoundboardService.class);
        Playlist p = tones(Playlist.RepeatMode.OFF);
        play(p, 0);
        assertTrue(soundboard.player.isPlaying());
        assertTrue(soundboard.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Played again at 1000 ms, the soundboard is expected to start from 0, unlike
        // AudioService, which resumes.
        play(p, 0);
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.player.isPlaying());
    }
}
