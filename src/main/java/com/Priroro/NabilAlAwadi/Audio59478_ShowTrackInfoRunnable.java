package com.Priroro.NabilAlAwadi;

/**
 * Fallback that opens dialog 2 with only the item's title and description, in place of the loading
 * dialog 3.
 */
final class Audio59478_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio59478 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the callbacks, the pending item is cleared here before the fields are set rather
        // than after.
        owner.pendingTrackItem = null;
        owner.trackTitle = item.getTitle();
        // Everything but title and description is blanked, so the dialog shows no stale details.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.getDescription();
        // The scroll offset is reset so the new text opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio59478_ShowTrackInfoRunnable(Audio59478 audio59478, AudioItem audioitem)
    {
        owner = audio59478;
        item = audioitem;
    }
}
