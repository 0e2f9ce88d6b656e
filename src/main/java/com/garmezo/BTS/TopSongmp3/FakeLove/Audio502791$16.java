/*
 * Passes a StreamInfoTask result to Audio502791: a resolved track goes with the stored item to
 * showTrackInfo, and for two error codes only the source is recorded in lastBadHtml.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio502791$16 implements StreamInfoTask.LoadListener {
	final Audio502791 outer;
	final AudioItem item;

	Audio502791$16(Audio502791 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ResolvedTrack resolvedTrack) {
		outer.showTrackInfo(item,
				resolvedTrack);
	}

	@Override
	public final void onError(String source, int errorCode) {
		// Keep the source for these two error codes
		if (errorCode == StreamInfoTask.ERROR_NOT_7_HTML || errorCode == StreamInfoTask.ERROR_IO)
			outer.lastBadHtml = source;
	}
}
