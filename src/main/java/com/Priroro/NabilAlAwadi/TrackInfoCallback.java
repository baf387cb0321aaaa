package com.Priroro.NabilAlAwadi;

/**
 * Receives the tags read by an AssetTrackInfoTask or a FileInfoTask, on the UI thread.
 */
interface TrackInfoCallback
{

    /**
     * @param trackInfo the track's tags, or null when the source could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);

}
