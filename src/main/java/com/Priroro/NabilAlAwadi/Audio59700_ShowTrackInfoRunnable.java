/*
 * Runnable holding an Audio59700 owner and one AudioItem; when run, it rewrites the owner's
 * track-info state and reopens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the title and description when no details are available.
 */
final class Audio59700_ShowTrackInfoRunnable implements Runnable {
    final Audio59700 owner;
    final AudioItem item;

    Audio59700_ShowTrackInfoRunnable(Audio59700 audioActivity, AudioItem audioItem) {
      this.owner = audioActivity;
      this.item = audioItem;
    }

    @Override
    public final void run() {
      this.owner.removeDialog(3);
      // The task reference and the pending item are both cleared first, so the owner keeps no
      // leftover request once the dialog opens.
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.getDescription();
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
  }
