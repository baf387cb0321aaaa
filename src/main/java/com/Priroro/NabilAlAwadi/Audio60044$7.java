package com.Priroro.NabilAlAwadi;

/**
 * Called with file track info; null info leaves only title and description.
 */
final class Audio60044$7 implements TrackInfoCallback {

    final Audio60044 this$0;
    final AudioItem val$item;

    Audio60044$7(Audio60044 audio60044, AudioItem audioitem)
    {
        this$0 = audio60044;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.getTitle();
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.getArtist();
            this$0.trackInfoAlbum = trackinfo.getAlbum();
            this$0.trackInfoYear = trackinfo.getYear();
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared so stream text from an earlier item is not shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfo = null;
        this$0.showDialog(2);
    }
}
