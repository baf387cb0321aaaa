package com.Priroro.NabilAlAwadi;

final class Audio59478$7
    implements TrackInfoCallback
{

    final Audio59478 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$a.getTitle();
        // A null track info still shows the dialog, with only the title and description filled in.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.getArtist();
            this$0.trackAlbum = trackinfo.getAlbum();
            this$0.trackYear = trackinfo.getYear();
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Stream details are cleared, since a file track has none and old values would otherwise
        // remain.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    Audio59478$7(Audio59478 audio59478, AudioItem audioitem)
    {
        this$0 = audio59478;
        val$a = audioitem;
    }
}
