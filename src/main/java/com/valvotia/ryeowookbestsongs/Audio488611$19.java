package com.valvotia.ryeowookbestsongs;

import android.widget.Toast;

final class Audio488611$19 implements java.lang.Runnable {

	final Audio488611 outer;

	Audio488611$19(Audio488611 audio488611) {
		super();
		outer = audio488611;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
