package com.valvotia.ryeowookbestsongs;

final class Audio488603$17 implements TrackInfoListener {
	Audio488603$17(Audio488603 paramAudio488603,
		AudioItem paramAudioItem)
	{
		this$0 = paramAudio488603;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 opens with the new fields.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year, so values from an earlier track are not
		// shown.
		if (paramTrackInfo != null)
		{
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}

	final Audio488603 this$0;
	final AudioItem item;
}
