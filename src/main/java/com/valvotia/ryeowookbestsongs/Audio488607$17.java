/*
 * Receives the looked-up track info for one item, copies it into the activity's track-info fields
 * and swaps dialog 3 for dialog 2. A null result leaves the artist, album and year fields empty.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488607$17
implements TrackInfoListener
{

	Audio488607$17(Audio488607 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);
		// Clearing pendingTask and pendingItem marks the lookup for this item as finished.
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	private final Audio488607 outer;
	private final AudioItem item;
}
