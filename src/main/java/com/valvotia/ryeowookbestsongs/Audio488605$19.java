/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.valvotia.ryeowookbestsongs;

import android.widget.Toast;

final class Audio488605$19
implements Runnable
{

	Audio488605$19(Audio488605 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio488605 outer;
}
