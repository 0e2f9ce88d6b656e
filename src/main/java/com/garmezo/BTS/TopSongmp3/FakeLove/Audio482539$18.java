/*
 * Shows dialog 2 for one AudioItem using only its title and description. It closes dialog 3,
 * clears the pending request and item, and blanks the artist, album, year and shoutcast fields.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio482539$18 implements Runnable {

	final Audio482539 audio;
	final AudioItem item;
	
	Audio482539$18(Audio482539 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public void run() {
		audio.removeDialog(3);		
		audio.clearTrackInfoRequest();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
