package com.valvotia.ryeowookbestsongs;

final class Audio488605$16
implements StreamInfoTask.Callback
{
	
	Audio488605$16(Audio488605 activity, AudioItem item)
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
		// Only ERROR_HTTP and ERROR_BAD_PAGE store the stream URL in lastBadUrl; any other code
		// leaves it unchanged.
		if(code != StreamInfoTask.ERROR_HTTP && code != StreamInfoTask.ERROR_BAD_PAGE)
			return;
		outer.lastBadUrl = url;
	}

	private final Audio488605 outer;
	private final AudioItem item;
}
