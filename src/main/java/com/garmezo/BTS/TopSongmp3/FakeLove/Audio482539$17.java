/*
 * Handles a metadata result for one AudioItem. It closes dialog 3, clears the pending request and
 * item, and fills the activity's track info fields from the metadata, blanking them when it is
 * null. It then opens dialog 2.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio482539$17 implements MetadataCallback {

	final Audio482539 audio;
	final AudioItem item;
	
	Audio482539$17(Audio482539 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public void onMetadata(TrackMetadata trackmetadata) {
		audio.removeDialog(3);		
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if(trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}
}
