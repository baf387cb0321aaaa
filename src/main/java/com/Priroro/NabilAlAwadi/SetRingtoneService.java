/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and sound type from the intent. copyToMedia streams the track's bytes into a new media
 * store audio item, and that item's URI becomes the system default for the type. An IOException or
 * RuntimeException anywhere on this path only turns the outcome into failure. Either way, the
 * outcome is broadcast as RINGTONE_SET or ERROR and then shown in a toast that is posted to the
 * main thread.
 */
package com.Priroro.NabilAlAwadi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Copies a track into the shared ringtone, notification or alarm sounds and makes it the default
 * of that kind, then broadcasts RINGTONE_SET or ERROR and tells the user in a toast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are the request extras: the parcelable track, its
     * asset folder and a RingtoneManager type. RINGTONE_SET and ERROR are the broadcast actions.
     */
    public static final String AUDIO_ITEM = "com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper, so the toast is created on the UI thread rather than on the worker
     * thread running onHandleIntent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService()
    {
        // IntentService gives this name to its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without this extra, item is null and copyToMedia throws a NullPointerException, which
        // the catch below turns into the ERROR outcome.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type means ringtone. Any value other than alarm or notification is also
        // labelled, and later filed, as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound :
                type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        boolean set = false;
        try
        {
            Uri uri = copyToMedia(item, intent.getStringExtra(AUDIO_FOLDER), type);
            // Throws SecurityException while the user has not let the app change system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Reached only when both the copy and the default change succeeded.
            set = true;
        }
        catch (IOException | RuntimeException e)
        {
            // Failures are only logged here; the broadcast and the toast below report them.
            e.printStackTrace();
        }

        Intent broadcast = new Intent();
        broadcast.setAction(set ? RINGTONE_SET : ERROR);
        // A receiver matches only if its filter lists CATEGORY_DEFAULT, because a filter must
        // contain every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);

        // The type's label is the format argument of whichever message is chosen.
        final String message = getString(set ? R.string.ringtone_set_done : R.string.ringtone_set_failed, label);
        handler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track (an asset under the folder, a URL, or a file) into the media store as a
     * sound of the given type.
     *
     * @return the media store item
     */
    private Uri copyToMedia(AudioItem item, String folder, int type) throws IOException
    {
        String location = item.getUri();
        InputStream in;
        if (item.isAsset())
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + location : location);
        else if (location.startsWith("http://") || location.startsWith("https://"))
            in = new URL(location).openStream();
        else
            in = new FileInputStream(Uri.parse(location).getPath());

        String name = Uri.parse(location).getLastPathSegment();
        // Guessed from the extension. When the guess is null, the MIME type falls back to
        // audio/mpeg below.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // Same three-way choice as the label: anything that is not alarm or notification goes to
        // the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one flag is true for each of the three known types; an unknown type sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        // uri is set in the Android 10 branch and file in the older branch. Which one is non-null
        // after the copy decides how the item is entered below.
        Uri uri = null;
        File file = null;
        OutputStream out;
        try
        {
            // From Android 10 the media store makes the file; before, it is written to the shared
            // folder and then entered.
            if (Build.VERSION.SDK_INT >= 29)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the store does not take the item.
                if (uri == null)
                    throw new IOException("The media store took no item for " + name);
                out = resolver.openOutputStream(uri);
            }
            else
            {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is ignored. If the folder is still missing, FileOutputStream
                // fails with an IOException.
                file.getParentFile().mkdirs();
                // On older releases, the store finds the written file through its absolute path in
                // DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read signals the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            finally
            {
                // The inner finally closes the output even when a read or write fails. If opening
                // the output fails, the outer finally still closes the input.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        // Only the older path enters the item here, after the bytes are written, so the store sees
        // the complete file.
        if (file != null)
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // Covers a null from the older insert; the Android 10 branch already checked its own
        // insert.
        if (uri == null)
            throw new IOException("The media store took no item for " + name);
        return uri;
    }
}
