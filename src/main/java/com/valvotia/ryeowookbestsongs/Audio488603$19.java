/*
 * Runnable that closes dialog 3 and then reports, in a long toast, that track info could not be
 * obtained.
 */
package com.valvotia.ryeowookbestsongs;

import android.widget.Toast;

final class Audio488603$19 implements Runnable {
	Audio488603$19(Audio488603 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio488603 outer;
}
