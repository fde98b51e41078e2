/*
 * Fallback that shows track info with just the item's title and description, blanking the other
 * fields, after removing dialog 3 and clearing pending state.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488611$18 implements Runnable {
	final Audio488611 outer;
	final AudioItem item;

	Audio488611$18(Audio488611 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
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
}
