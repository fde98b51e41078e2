package com.valvotia.ryeowookbestsongs;

/**
 * Receives the stream lookup result for the one item captured at construction.
 */
final class Audio488611$16 implements StreamInfoTask.Callback {

	final Audio488611 outer;
	final AudioItem item;

	Audio488611$16(Audio488611 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// keeps the stream URL for ERROR_BAD_PAGE and ERROR_HTTP
	@Override
	public final void onError(String url, final int code) {
		// Other codes are ignored and leave lastBadUrl unchanged.
		switch (code) {
			case StreamInfoTask.ERROR_BAD_PAGE:
			case StreamInfoTask.ERROR_HTTP:
			{
				outer.lastBadUrl = url;
				break;
			}
		}
	}

	@Override
	public final void onInfoLoaded(AudioInfo info) {
		// The captured item is passed along with the result.
		outer.showTrackInfo(item, info);
	}
}
