package com.Priroro.NabilAlAwadi;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track stored as a file or served over HTTP and hands them to a
 * TrackInfoCallback.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * @param uri a file path, or an http(s) URL
     * @return the tags, or null when the track cannot be read
     */
    @Override
    protected TrackInfo doInBackground(String... uri)
    {
        // Released in the finally block on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The one-argument form takes local paths only; network URLs need the form with headers.
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://"))
            {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri[0]);
            }
            // A tag the track lacks comes back as null in TrackInfo.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException for a source it cannot read, so the
            // callback then gets null.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // The retriever is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // Gets null when the track could not be read.
        callback.onTrackInfo(trackInfo);
    }

}
