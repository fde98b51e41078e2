/*
 * Fills the outer screen's track-info fields from a loaded TrackInfo, using empty artist, album
 * and year when none came back. It then clears the pending task and item, removes dialog 3 and
 * shows dialog 2.
 */
package com.valvotia.ryeowookbestsongs;

final class Audio488611$17 implements TrackInfoListener {

	final Audio488611 outer;
	final AudioItem item;

	Audio488611$17(Audio488611 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// set metadata
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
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
}
