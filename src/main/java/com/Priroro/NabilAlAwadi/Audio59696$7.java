package com.Priroro.NabilAlAwadi;

final class Audio59696$7 implements TrackInfoCallback {
    
    final Audio59696 owner;
    final AudioItem audioItem;

    Audio59696$7(Audio59696 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio59696.dismissProgress(owner);
        owner.trackInfoTitle = audioItem.getTitle();
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.getArtist();
            owner.trackInfoAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackUrl = audioItem.getUrl();
        Audio59696.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio59696.clearCurrentTrack(owner);
        owner.showDialog(2);
    }
}
