package com.valvotia.ryeowookbestsongs;

final class Audio488607$16
implements StreamInfoTask.Callback
{
	
	Audio488607$16(Audio488607 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(AudioInfo info)
	{
		outer.showTrackInfo(item, info);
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

	private final Audio488607 outer;
	private final AudioItem item;
}
