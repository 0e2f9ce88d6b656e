package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502791$17 implements MetadataCallback {
	final Audio502791 outer;
	final AudioItem item;

	Audio502791$17(Audio502791 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * A null result clears artist, album and year instead of keeping the previous values. The
	 * request is cleared before the fields change, and the pending item before dialog 2 opens.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.trackInfoTitle = item.title;

		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		outer.showDialog(2);
	}
}
