/*
 * Forwards the result of a stream-info lookup for one item to its owner: a resolved track is shown
 * along with the item, while a failure only records its source.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502712$16 implements StreamInfoTask.LoadListener {
	final Audio502712 owner;
	final AudioItem item;

	Audio502712$16(Audio502712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onLoaded(final ResolvedTrack track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(final String source, final int errorCode) {
		// Keep the failed source for these two result codes.
		if ((errorCode == StreamInfoTask.ERROR_NOT_7_HTML) || (errorCode == StreamInfoTask.ERROR_IO)) {
		    // Any other error code leaves lastBadHtml unchanged.
		    owner.lastBadHtml = source;
		}
	}
}
