/*
 * Runs the same user jobs on each of the 25 screen activities, one test instance per screen class
 * built from its number. Before each case a ScreenHost opens the screen and reads the screen
 * class's arrays of titles, files and types; the tests then drive taps, option picks and dialogs
 * through the host and check the outcome in both the host's audio service and the screen's views.
 * Screens listed in the two exclusion lists get the alternative expectation their own code calls
 * for.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** The jobs of every screen, done through its UI as a user does them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
    /** The 25 screens of the app. */
    @Parameters(name = "Audio{0}")
    public static List<Object[]> screens()
    {
        // Each one-element array becomes the constructor argument, and the test name shows Audio
        // followed by the number.
        return Arrays.asList(new Object[][] { { "59354" }, { "59355" }, { "59357" }, { "59478" }, { "59479" },
                { "59480" }, { "59481" }, { "59695" }, { "59696" }, { "59697" }, { "59698" }, { "59700" }, { "59867" },
                { "59875" }, { "59876" }, { "60043" }, { "60044" }, { "60045" }, { "60047" }, { "76415" }, { "76416" },
                { "76417" }, { "76512" }, { "76520" }, { "76582" } });
    }

    // Screens whose own code differs on a job are left out of that case:
    // 59354 shows no toast for dialog 3 without a track: its own runnable only removes the dialog.
    private static final List<String> NO_TRACK_INFO_TOAST = Arrays.asList("59354");
    // 59697 shows the genre in the year row: its Audio59697_TrackInfoLoadedListener reads TrackInfo.getGenre().
    private static final List<String> GENRE_IN_YEAR_ROW = Arrays.asList("59697");

    /**
     * Prefix for the screen class names and for the SetRingtoneService extra keys checked below.
     */
    private static final String P = "com.Priroro.NabilAlAwadi.";
    private final String number;
    private final String screenClass;
    private ScreenHost host;
    private String[] titles;

    public ScreenJobsTest(String number)
    {
        this.number = number;
        this.screenClass = P + "Audio" + number;
    }

    @Before
    public void open() throws Exception
    {
        // Titles are read from the screen class before it opens, so they give the list's order
        // before any shuffle.
        host = new ScreenHost();
        titles = host.array(screenClass, "titles");
        host.open(screenClass);
    }

    private void assertPlaying(int row)
    {
        // Playback is checked four ways: the current item, the service state, the title view, and
        // pause shown with play hidden.
        assertEquals(titles[row], host.audio.getCurrentItem().getTitle());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(titles[row], host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
    }

    private void assertIndicator(int view, int drawable)
    {
        // Robolectric's drawable shadow tells which resource the indicator's image was made from.
        assertEquals(drawable, shadowOf(((ImageView) host.screen.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensWithItsRowsControlsAndTitlePlayingTheFirstTrackAndShowsAbout() throws Exception
    {
        assertEquals(Arrays.asList(titles), host.rows());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat })
            assertTrue(host.shown(id));
        assertPlaying(0);
        assertEquals(host.app.getString(R.string.app_name), host.screen.getSupportActionBar().getTitle());
        host.pickOption(R.id.about);
        // Dialog id 0 is the one the About option shows.
        AlertDialog about = (AlertDialog) shadowOf(host.screen).getDialogById(0);
        assertTrue(about.isShowing());
        assertEquals(host.app.getString(R.string.app_name), shadowOf(about).getTitle());
        assertEquals("1.0", shadowOf(about).getMessage());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPauseSkipGoBackSeekAndStop() throws Exception
    {
        shadowOf(host.screen.getListView()).performItemClick(1);
        host.pump();
        assertPlaying(1);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertTrue(host.shown(R.id.play));
        host.click(R.id.next);
        // The modulo wraps on a two-track list: from row 1, next is expected to play row 0, and
        // prev then returns to row 1.
        assertPlaying(2 % titles.length);
        host.click(R.id.prev);
        assertPlaying(1);
        int before = host.audio.getPosition();
        // Pressing right on the seek bar must move the playback position forward.
        host.screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        assertTrue(host.audio.getPosition() > before);
        host.pickOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void aFreshStartLeavesTheTrackThatIsPlayingAsItIs() throws Exception
    {
        shadowOf(host.screen.getListView()).performItemClick(1);
        host.pump();
        // Opening the screen again while row 1 plays must not restart playback at row 0.
        host.open(screenClass);
        assertPlaying(1);
    }

    @Test
    public void shuffleAndRepeatBoxesCycleTheModesAndIndicators() throws Exception
    {
        host.click(R.id.indicator_shuffle_box);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        host.click(R.id.indicator_shuffle_box);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audio.getPlaylistMode());
        assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
        Object[][] cycle = { { Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_indicator_repeat_one },
                { Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_indicator_repeat_all },
                { Playlist.RepeatMode.OFF, R.drawable.ic_indicator_repeat_off } };
        for (Object[] step : cycle)
        {
            host.click(R.id.indicator_repeat_box);
            assertEquals(step[0], host.audio.getRepeatMode());
            assertIndicator(R.id.indicator_repeat, (Integer) step[1]);
        }
    }

    @Test
    public void afterAShuffleTheRowsShowTheNewOrderAndTheRowTappedPlays() throws Exception
    {
        // Shuffles until the second track leads the list, so that the first row shows another track
        for (int i = 0; i < 200 && (host.audio.getPlaylistMode() != Playlist.PlaylistMode.SHUFFLE
                || !host.rows().get(0).equals(titles[1])); i++)
            host.click(R.id.indicator_shuffle_box);
        ListView list = host.screen.getListView();
        // Child indexes count visible rows only; adding the first visible position turns one into
        // the list position the click needs.
        for (int row = 0; row < list.getChildCount(); row++)
            if (((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString().equals(titles[1]))
                shadowOf(list).performItemClick(list.getFirstVisiblePosition() + row);
        host.pump();
        assertPlaying(1);
    }

    private String asset(int row) throws Exception
    {
        // The asset path is the screen's folder, its playlist folder, then the file name from the
        // screen's files array at that row.
        return "Audio" + number + "/playlist_455231_378700_" + number + "/" + host.array(screenClass, "files")[row];
    }

    @Test
    public void trackInfoShowsTheTitleAndTheTrackTags() throws Exception
    {
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE };
        String[] tags = { "Artist", "Album", "2001", "Genre" };
        // The shadow retriever returns these tags for the first row's asset.
        for (int i = 0; i < 4; i++)
            ShadowMediaMetadataRetriever.addMetadata(host.asset(asset(0)), keys[i], tags[i]);
        // Row option 6 opens the track info; it closes with five rows, and the fifth is expected
        // empty.
        host.pickRowOption(0, 6);
        String yearRow = GENRE_IN_YEAR_ROW.contains(number) ? "Genre" : "2001";
        assertEquals(Arrays.asList(titles[0], "Artist", "Album", yearRow, ""), host.closeTrackInfo());
    }

    @Test
    public void trackInfoShowsTheTitleAloneWhenTheTagsCannotBeReadAndAToastWithoutATrack() throws Exception
    {
        // Reading the second asset's tags throws, so the info must show the title with every tag
        // row empty.
        ShadowMediaMetadataRetriever.addException(host.asset(asset(1)), new IllegalArgumentException());
        host.pickRowOption(1, 6);
        assertEquals(Arrays.asList(titles[1], "", "", "", ""), host.closeTrackInfo());
        if (!NO_TRACK_INFO_TOAST.contains(number))
        {
            // Dialog 3 shown again with no track waiting for its info, as after the lookup was dropped.
            host.screen.showDialog(3);
            host.pump();
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheTrackText() throws Exception
    {
        host.pickRowOption(0, 4);
        Intent send = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(host.app.getString(R.string.listening_to, titles[0])));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmStartsSetRingtoneServiceWithTheItemAndKind() throws Exception
    {
        int[] kinds = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Groups 1 to 3 pick ringtone, notification and alarm, in the order of kinds, and the host
        // collects the started services in that order.
        for (int group = 1; group <= 3; group++)
            host.pickRowOption(0, group);
        assertEquals(3, host.started.size());
        for (int i = 0; i < 3; i++)
        {
            Intent set = host.started.get(i);
            assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
            assertEquals(titles[0], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).getTitle());
            assertEquals(kinds[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void refreshItemShowsOnlyForAnExpandablePlaylist()
    {
        // Without EXPANDABLE among the types, the refresh item must be missing from the menu, not
        // merely hidden.
        boolean expandable = Arrays.asList(host.array(screenClass, "types")).contains("EXPANDABLE");
        if (expandable)
            assertTrue(host.optionsMenu().findItem(R.id.refresh).isVisible());
        else
            assertNull(host.optionsMenu().findItem(R.id.refresh));
    }
}
