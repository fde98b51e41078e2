/*
 * Runnable that opens dialog 2 for one AudioItem without looked-up details: it closes dialog 3,
 * clears the pending lookup state and fills only title and description, leaving the other track
 * fields empty.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488603$18 implements Runnable {
	Audio488603$18(Audio488603 activity,
		AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio488603 outer;
	final AudioItem item;
}
