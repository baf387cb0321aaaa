/*
 * Tests the ringtone service under Robolectric. A fake media-store provider takes the copied
 * track, and the test passes the service's started intent to its worker by hand. It then reads the
 * broadcast action, the system setting and the latest toast. For each of three sound kinds, the
 * first playlist track must be copied into a new store item with the asset's length, and the
 * matching setting must point at that item. A track that cannot be opened must end in the error
 * broadcast and a failure toast.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String FOLDER = "Audio59354/playlist_455231_378700_59354";

    /** The device's media store: keeps each item's bytes in a file named by its id. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Last id handed out. insert pre-increments it, so ids start at 1 and rise by one per
         * insert: the first request gets item 1, the third gets item 3, as the loop's assertions
         * expect.
         */
        long rows;

        public boolean onCreate()
        {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values)
        {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        public String getType(Uri uri)
        {
            // Every item reports the same type, whatever its uri.
            return "audio/x-wav";
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            // The last path segment is the id from insert, so writes to ".../media/2" land in the
            // file media2. The mode string is parsed rather than fixed, so the service's write
            // opens the file for writing.
            return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o)
        {
            // Query, update and delete do nothing; the tests check only inserted ids and file
            // bytes.
            return null;
        }

        public int update(Uri u, ContentValues v, String s, String[] a)
        {
            return 0;
        }

        public int delete(Uri u, String s, String[] a)
        {
            return 0;
        }
    }

    private static File file(String id)
    {
        // Shared by the provider and the assertions, so both name the same cache file for an id.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + id);
    }

    private static Intent request(AudioItem item, int type)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Carries the three extras the service reads: the item, the asset folder it lives in, and
        // which sound kind to set.
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    }

    // As the host does: the started intent goes to the service's worker.
    private static String handle(Intent intent)
    {
        Application app = RuntimeEnvironment.getApplication();
        // startService only records the intent; the next step fetches it back and runs the worker
        // on it directly.
        app.startService(intent);
        Robolectric.buildService(SetRingtoneService.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // Idling the main looper lets posted work such as the toast run before the broadcast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        // Clearing keeps get(0) pointing at this call's broadcast when the loop calls again.
        shadowOf(app).clearBroadcastIntents();
        return broadcast.getAction();
    }

    @Test
    public void copiesTheTrackAndSetsEachKindOfSound() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered under the plain "media" authority and, on the next line,
        // under the user-prefixed one.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The ringtone setting names the item for the current user.
        ShadowContentResolver.registerProviderInternal("0@media", store);
        Playlist p = new Playlist.PlaylistExpander(app).setFolder(FOLDER).setResources(app,
                R.array.Audio59354_track_files, R.array.Audio59354_track_titles,
                R.array.Audio59354_track_descriptions, R.array.Audio59354_track_types).build();
        // Expected size of each copy: the full length of the first track's asset.
        long length = app.getAssets().openFd(FOLDER + "/tone_1.wav").getLength();

        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // For example, i = 1 asks for a notification sound, which must become store item 2, with
        // NOTIFICATION_SOUND ending in ".../media/2".
        for (int i = 0; i < 3; i++)
        {
            assertEquals(SetRingtoneService.RINGTONE_SET, handle(request(p.getItem(0), types[i])));
            assertTrue(Settings.System.getString(app.getContentResolver(), settings[i])
                    .endsWith("media/external/audio/media/" + (i + 1)));
            assertEquals(length, file(String.valueOf(i + 1)).length());
        }
        // Only the last toast is checked, so it names the alarm sound from the final pass.
        assertEquals(app.getString(R.string.ringtone_set_done, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesError()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The single track is marked as an asset but no asset of that name exists, so the copy
        // fails.
        Playlist p = new Playlist.PlaylistExpander(app).addTracks(new String[] { "missing.wav" },
                new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" }).build();

        assertEquals(SetRingtoneService.ERROR, handle(request(p.getItem(0), RingtoneManager.TYPE_RINGTONE)));
        assertEquals(app.getString(R.string.ringtone_set_failed, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
