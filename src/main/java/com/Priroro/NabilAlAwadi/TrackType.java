package com.Priroro.NabilAlAwadi;

/**
 * Where a playlist entry's audio comes from; the constants are the names written in the screens'
 * track_types arrays.
 */
public enum TrackType
{
    /** A file under the playlist's folder in the assets. */
    ASSET,
    /** An audio file at a URL, which the cache can download. */
    DOWNLOADABLE,
    /** A live stream URL; never cached. */
    LIVE_STREAM,
    /** A remote playlist or podcast feed, replaced by its entries when the playlist is expanded. */
    EXPANDABLE;

    /**
     * Names are matched against the track_types arrays, so renaming a constant must be done there
     * too.
     */
    public boolean isLiveStream()
    {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable()
    {
        return this == EXPANDABLE;
    }
}
