/*
 * Receives the tag lookup result for one item and copies the title, tags and description into the
 * owner's trackInfo fields. It clears the running task and progress dialog 3, then opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Shows the info dialog using track tags; a null result leaves only the item title and description.
 */
final class Audio59867_TrackInfoLoadedListener implements com.Priroro.NabilAlAwadi.TrackInfoCallback
{

    final com.Priroro.NabilAlAwadi.Audio59867 owner;
    final com.Priroro.NabilAlAwadi.AudioItem item;

    Audio59867_TrackInfoLoadedListener( com.Priroro.NabilAlAwadi.Audio59867 audio, com.Priroro.NabilAlAwadi.AudioItem audioItem )
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( com.Priroro.NabilAlAwadi.TrackInfo trackinfo )
    {
        owner.removeDialog( 3 );
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.getTitle();
        if ( trackinfo != null ) {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stats text is cleared so a text from an earlier stream lookup is not shown with this
        // item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog( 2 );
    }

}
