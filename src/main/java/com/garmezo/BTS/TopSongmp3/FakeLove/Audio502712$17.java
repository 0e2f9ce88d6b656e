/*
 * Fills the owner's track-info fields from one item and the metadata returned for it, then removes
 * dialog 3 and shows dialog 2.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502712$17 implements MetadataCallback {
	final Audio502712 owner;
    final AudioItem item;

    Audio502712$17(Audio502712 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
	}

    @Override
	public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;

        // Null metadata sets artist, album and year to empty strings, so no values from an earlier
        // item remain.
        if (null != metadata) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
	}
}
