package com.Priroro.NabilAlAwadi;

/**
 * Statistics of a stream server, in the order of its status page: current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate and the song now playing.
 */
final class StreamMetadata
{

    // Shared instance for "no statistics"; callers compare with it by identity.
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * All fields are final, so the shared EMPTY instance cannot be changed by any holder.
     */
    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * All arguments but the title are ints in the status page order; swapping two still compiles,
     * so callers must keep this order.
     */
    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return the one instance that stands for "no statistics"
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public int getCurrentListeners()
    {
        return currentListeners;
    }

    /**
     * @return 0 when the server has no source, any other value when the stream is up
     */
    public int getStreamStatus()
    {
        return streamStatus;
    }

    public int getPeakListeners()
    {
        return peakListeners;
    }

    public int getMaxListeners()
    {
        return maxListeners;
    }

    public int getUniqueListeners()
    {
        return uniqueListeners;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    /**
     * @return the song now playing, an empty String when there is none
     */
    public String getSongTitle()
    {
        return songTitle;
    }

}
