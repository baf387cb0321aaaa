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
        Audio59478.access$4400(this$0);
        // Unlike the callbacks, access$5100 runs here before the fields are set rather than after.
        Audio59478.access$5100(this$0);
        this$0.trackTitle = val$a.getTitle();
        // Everything but title and path is blanked, so the dialog shows no stale details.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackPath = val$a.getPath();
        Audio59478.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio59478$8(Audio59478 audio59478, AudioItem audioitem)
    {
        this$0 = audio59478;
        val$a = audioitem;
    }
}
