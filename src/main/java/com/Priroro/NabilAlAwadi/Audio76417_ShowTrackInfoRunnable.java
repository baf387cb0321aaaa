/*
 * Closes dialog 3, clears the owner's task and pending item, then fills the shared fields from the
 * item alone, with empty artist, album, year and stream text.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76417_ShowTrackInfoRunnable implements Runnable
{
	Audio76417_ShowTrackInfoRunnable(Audio76417 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}

	final Audio76417 audio;
	final AudioItem ai;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;

		// Here the pending item is cleared before the text fields are set.
		audio.pendingTrackInfoItem = null;

		audio.titleText = ai.getTitle();
		audio.artistText = "";
		audio.albumText = "";
		audio.yearText = "";

		audio.streamText = "";
		audio.trackPath = ai.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		// Called last, once every field holds this item's values.
		audio.showDialog(2);
	}
}
