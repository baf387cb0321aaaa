package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows the info dialog with only the item title and detail, clearing every other
 * field.
 */
final class Audio59867$8 implements Runnable
{

    final com.Priroro.NabilAlAwadi.Audio59867 owner;
    final com.Priroro.NabilAlAwadi.AudioItem item;

    Audio59867$8( com.Priroro.NabilAlAwadi.Audio59867 audio, com.Priroro.NabilAlAwadi.AudioItem audioItem )
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        com.Priroro.NabilAlAwadi.Audio59867.access$4400( owner );
        com.Priroro.NabilAlAwadi.Audio59867.access$5100( owner );
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackDetail = item.getDetail();
        com.Priroro.NabilAlAwadi.Audio59867.access$4800( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
