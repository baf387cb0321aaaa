package com.Priroro.NabilAlAwadi;

final class Audio59478$8
    implements Runnable
{

    final Audio59478 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Unlike the callbacks, the pending item is cleared here before the fields are set rather
        // than after.
        this$0.pendingTrackItem = null;
        this$0.trackTitle = val$a.getTitle();
        // Everything but title and description is blanked, so the dialog shows no stale details.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio59478$8(Audio59478 audio59478, AudioItem audioitem)
    {
        this$0 = audio59478;
        val$a = audioitem;
    }
}
