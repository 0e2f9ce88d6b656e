/*
 * Listens for the stream-info lookup of one AudioItem: a resolved track goes to the owner's
 * track-info display, and selected failures record the failing source.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio517807$16
implements StreamInfoTask.LoadListener
{
	final Audio517807 owner;
	final AudioItem item ;

	Audio517807$16(Audio517807 audio517807, AudioItem item)
	{
		owner = audio517807;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ResolvedTrack track)
	{
		  // The item captured at construction is passed along, since the callback only supplies
		  // the track.
		  owner.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String source, int code)
	{
		// Only these two codes update the stored source
		if ((code == StreamInfoTask.ERROR_NOT_7_HTML) || (code == StreamInfoTask.ERROR_IO))
			owner.lastFailedStreamUri = source;
	}
}
