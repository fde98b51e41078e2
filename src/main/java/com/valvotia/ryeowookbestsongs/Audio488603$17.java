/*
 * Handles a finished track-info lookup for one AudioItem: closes dialog 3, clears the activity's
 * pending lookup state, copies the item's title and description and the returned artist, album and
 * year into the activity, then opens dialog 2.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488603$17 implements TrackInfoListener {
	Audio488603$17(Audio488603 activity,
		AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (info != null)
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
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}

	final Audio488603 outer;
	final AudioItem item;
}
