/*
 * Runnable that shows dialog 2 for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488605$18
implements Runnable
{

	Audio488605$18(Audio488605 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		// The pending lookup state is cleared before dialog 2 is shown.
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

	private final Audio488605 outer;
	private final AudioItem item;
}
