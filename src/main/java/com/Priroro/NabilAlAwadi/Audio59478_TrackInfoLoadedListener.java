/*
 * Receives the tags read for one item and moves them into the owner's track fields. Dialog 3 and
 * the task reference are dropped first; title and description always come from the item, while
 * artist, album and year come from the tags. The statistics text is blanked, the pending item
 * cleared and dialog 2 shown.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59478_TrackInfoLoadedListener
    implements TrackInfoCallback
{

    final Audio59478 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = item.getTitle();
        // A null track info still shows the dialog, with only the title and description filled in.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.getArtist();
            owner.trackAlbum = trackinfo.getAlbum();
            owner.trackYear = trackinfo.getYear();
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Tag results carry no stream statistics, so this text is always empty here.
        owner.trackShoutcast = "";
        owner.trackDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after all fields are filled, just before the dialog
        // opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    Audio59478_TrackInfoLoadedListener(Audio59478 audio59478, AudioItem audioitem)
    {
        owner = audio59478;
        item = audioitem;
    }
}
