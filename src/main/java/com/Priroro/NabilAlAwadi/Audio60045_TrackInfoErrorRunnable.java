/*
 * Failure path that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving every track-info field untouched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio60045_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio60045 owner;
  
  Audio60045_TrackInfoErrorRunnable(Audio60045 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
