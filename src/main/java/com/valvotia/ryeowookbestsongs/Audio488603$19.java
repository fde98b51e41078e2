package com.valvotia.ryeowookbestsongs;

import android.widget.Toast;

final class Audio488603$19 implements Runnable {
	Audio488603$19(Audio488603 paramAudio488603)
	{
		this$0 = paramAudio488603;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before the toast; 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio488603 this$0;
}
