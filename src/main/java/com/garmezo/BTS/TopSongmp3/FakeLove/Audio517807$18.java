/*
 * Shows track info for one item with no metadata: it closes dialog 3, resets the owner's fields
 * and opens dialog 2.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio517807$18
implements Runnable
{
	final Audio517807 owner;
	final AudioItem item ;

	Audio517807$18(Audio517807 audio517807, AudioItem item)
	{
		owner = audio517807;
		this.item = item;
	}

	@Override
	public final void run()
    {
      owner.removeDialog(3);
      owner.clearTrackInfoRequest();
      owner.clearPendingItem();
      owner.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are blanked, as in the metadata callback when metadata
      // is null.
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
