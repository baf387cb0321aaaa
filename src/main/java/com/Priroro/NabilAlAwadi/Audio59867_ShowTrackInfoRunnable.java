/*
 * Runnable bound to an Audio59867 owner and one AudioItem that resets that owner's track-info
 * state when run.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows the info dialog with only the item title and description, clearing every other
 * field.
 */
final class Audio59867_ShowTrackInfoRunnable implements Runnable
{

    final com.Priroro.NabilAlAwadi.Audio59867 owner;
    final com.Priroro.NabilAlAwadi.AudioItem item;

    Audio59867_ShowTrackInfoRunnable( com.Priroro.NabilAlAwadi.Audio59867 audio, com.Priroro.NabilAlAwadi.AudioItem audioItem )
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        // gettingTrackInfo is set to null along with trackInfoTask before any display field is
        // written.
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        // The scroll offset returns to zero so the new content is not shown at an old position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
