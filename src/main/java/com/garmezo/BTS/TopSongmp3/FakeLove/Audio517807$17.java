/*
 * Fills the owner's track-info fields for one item from fetched metadata, then replaces dialog 3
 * with dialog 2 to show them.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio517807$17
implements MetadataCallback
{
	final Audio517807 owner;
	final AudioItem item ;

	Audio517807$17(Audio517807 audio517807, AudioItem item)
	{
		owner = audio517807;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	  {
	    owner.removeDialog(3);
	    owner.clearTrackInfoRequest();

	    owner.trackInfoTitle = item.title;
	    // With null metadata, artist, album and year are set empty, so values from an earlier
	    // track never stay shown.
	    if (metadata != null) {
	      owner.trackInfoArtist = metadata.artist;
	      owner.trackInfoAlbum = metadata.album;
	      owner.trackInfoYear = metadata.year;
	    } else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    // Shoutcast text is cleared in both cases; only title and description come from the item.
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;

	    owner.resetTrackInfoScroll();
	    owner.showingTrackInfo = true;
	    owner.clearPendingItem();
	    owner.showDialog(2);
	  }


}
