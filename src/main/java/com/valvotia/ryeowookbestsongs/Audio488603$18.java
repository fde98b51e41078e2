package com.valvotia.ryeowookbestsongs;

/**
 * Shows track info with only the item's title and description; every other field is blank.
 */
final class Audio488603$18 implements Runnable {
	Audio488603$18(Audio488603 paramAudio488603,
		AudioItem paramAudioItem)
	{
		this$0 = paramAudio488603;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before dialog 2 opens.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio488603 this$0;
	final AudioItem item;
}
