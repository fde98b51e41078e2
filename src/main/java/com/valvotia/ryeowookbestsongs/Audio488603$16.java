package com.valvotia.ryeowookbestsongs;

final class Audio488603$16 implements StreamInfoTask.Callback {
	Audio488603$16(Audio488603 activity,
		AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(AudioInfo info)
	{
		outer.postTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the stream URL in lastBadUrl; all other errors are
		// dropped.
		if ((code != StreamInfoTask.ERROR_HTTP) && (code != StreamInfoTask.ERROR_BAD_PAGE))
			return;
		outer.lastBadUrl = url;
	}

	final Audio488603 outer;
	final AudioItem item;
}
