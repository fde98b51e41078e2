package com.valvotia.ryeowookbestsongs;

/**
 * Receives the stream lookup result for the one item captured at construction.
 */
final class Audio488611$16 implements StreamInfoTask.Callback {

	final Audio488611 outer;
	final AudioItem item_local;

	Audio488611$16(Audio488611 outer, AudioItem audioItem) {
		this.outer = outer;
		item_local = audioItem;
	}

	// keeps the response body for result codes -1 and -3
	@Override
	public final void onError(String body_local, final int responseCode) {
		// Other codes are ignored and leave lastBadHtml unchanged.
		switch (responseCode) {
			case -1:
			case -3:
			{
				outer.lastBadHtml = body_local;
				break;
			}
		}
	}

	@Override
	public final void onInfoLoaded(AudioInfo streamInfo) {
		// The captured item is passed along with the result.
		outer.showTrackInfo(item_local, streamInfo);
	}
}
