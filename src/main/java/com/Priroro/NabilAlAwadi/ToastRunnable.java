package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched. It removes dialog 3 but, unlike the other handlers,
 * neither clears the task or pending item nor opens dialog 2.
 */
final class ToastRunnable implements Runnable
{
	final Audio59357 owner;
	
	ToastRunnable(Audio59357 play_activity)
	{
		owner = play_activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		// On error, just show a toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
									   Toast.LENGTH_LONG).show();			
	}
}
