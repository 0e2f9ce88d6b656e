/*
 * Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502712$18 implements Runnable {
    final Audio502712 owner;
    final AudioItem item;

    Audio502712$18(Audio502712 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
	}

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // Here the pending item is cleared before the fields are set.
        owner.clearPendingItem();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
