package com.valvotia.ryeowookbestsongs;

final class Audio488603$16 implements StreamInfoTask.Callback {
	Audio488603$16(Audio488603 paramAudio488603,
		AudioItem paramAudioItem)
	{
		this$0 = paramAudio488603;
		item = paramAudioItem;
	}
	
	@Override
	public final void onInfoLoaded(AudioInfo paramAudioInfo)
	{
		this$0.postTrackInfo(item, paramAudioInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml; all other errors are
		// dropped.
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this$0.lastBadHtml = paramString;
	}

	final Audio488603 this$0;
	final AudioItem item;
}
