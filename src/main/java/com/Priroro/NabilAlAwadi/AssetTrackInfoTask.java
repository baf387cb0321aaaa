package com.Priroro.NabilAlAwadi;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packed in the app's assets and hands them to a TrackInfoCallback.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{

    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * @param afd the asset, opened by the screen; it is closed here
     * @return the tags, or null when the asset cannot be read
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afd)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick this asset's bytes out of the descriptor, which can cover
            // more than the track.
            retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (RuntimeException e)
        {
            // A retriever failure gives null, which onPostExecute passes on to the callback
            // unchanged.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                afd[0].close();
            }
            catch (IOException e)
            {
                // Nothing is left to read from either.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // This is also called with null, so the callback has to handle a failed read.
        callback.onTrackInfo(trackInfo);
    }

}
