/*
 * Handles the result of a stream stats lookup for one item. It removes progress dialog 3, clears
 * the owner's running task, and fills the owner's trackInfo fields from the metadata. It then
 * opens dialog 2 to show them.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59867_StreamStatsLoadedListener implements com.Priroro.NabilAlAwadi.LocalTrackInfoTask.StreamStatsListener
{

    final com.Priroro.NabilAlAwadi.Audio59867 owner;
    final com.Priroro.NabilAlAwadi.AudioItem item;

    Audio59867_StreamStatsLoadedListener( com.Priroro.NabilAlAwadi.Audio59867 audio, com.Priroro.NabilAlAwadi.AudioItem audioItem )
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamStats( com.Priroro.NabilAlAwadi.StreamMetadata metadata )
    {
        owner.removeDialog( 3 );
        owner.trackInfoTask = null;
        // Null and the shared empty() instance both count as no data. In that case only the item
        // title and an empty stats text are used.
        if ( metadata != null && metadata != com.Priroro.NabilAlAwadi.StreamMetadata.empty() ) {
            String separator = System.getProperty( "line.separator" );
            // A non-empty song title goes below the item title after one blank line: "Item" + sep
            // + sep + "Song" shows "Item", an empty line, then "Song".
            if ( metadata.getSongTitle().length() > 0 )
                owner.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            else
                owner.trackInfoTitle = item.getTitle();
            // A stream status of 0 picks the offline string and any other value picks online. Five
            // localized lines follow, joined by the platform line separator: listeners, peak, max
            // and bitrate.
            owner.trackInfoShoutcast =
                    ( metadata.getStreamStatus() == 0 ? owner.getString( R.string.metadata_status_offline ) : owner
                            .getString( R.string.metadata_status_online ) )
                            + separator
                            + owner
                                .getString(
                                R.string.metadata_current_listeners, Integer.valueOf( metadata.getCurrentListeners() ),
                                Integer.valueOf( metadata.getUniqueListeners() ) ) + separator
                            + owner.getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.getPeakListeners() ) )
                            + separator
                            + owner.getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.getMaxListeners() ) )
                            + separator
                            + owner.getString( R.string.metadata_bitrate, Integer.valueOf( metadata.getBitrate() ) );
        } else {
            owner.trackInfoTitle = item.getTitle();
            owner.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so values left over from an earlier lookup are not
        // shown with this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.getDescription();
        // The scroll resets to the top, and the flags are set before showDialog(2) is called.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog( 2 );
    }
}
