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
	public final void onError(String html, int code)
	{
		// Only error codes -3 and -1 store the returned HTML in lastBadHtml; any other code leaves
		// it unchanged.
		if(code != -3 && code != -1)
			return;
		outer.lastBadHtml = html;
	}

	private final Audio488605 outer;
	private final AudioItem item;
}
