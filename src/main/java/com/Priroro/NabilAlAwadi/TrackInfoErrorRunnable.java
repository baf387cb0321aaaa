/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched; it leaves
 * the activity's track-info fields untouched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio60047 activity;

	TrackInfoErrorRunnable( final Audio60047 activity )
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );

		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
