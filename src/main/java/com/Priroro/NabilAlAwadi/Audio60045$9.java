package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio60045$9
  implements Runnable
{
  final Audio60045 this$0;
  
  Audio60045$9(Audio60045 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
