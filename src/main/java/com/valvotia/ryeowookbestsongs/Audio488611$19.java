/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.valvotia.ryeowookbestsongs;

import android.widget.Toast;

final class Audio488611$19 implements Runnable {

	final Audio488611 outer;

	Audio488611$19(Audio488611 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
