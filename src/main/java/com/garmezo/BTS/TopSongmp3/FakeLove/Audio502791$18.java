/*
 * Shows the track info dialog for the stored item with only its title and description, leaving
 * artist, album, year and shoutcast empty. It closes dialog 3 and clears the request and pending
 * item first.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502791$18 implements Runnable {
	final Audio502791 outer;
	final AudioItem item;

	Audio502791$18(Audio502791 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
