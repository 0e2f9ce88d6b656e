package com.garmezo.BTS.TopSongmp3.FakeLove;

final class Audio482539$16 implements StreamInfoTask.LoadListener {

	final Audio482539 audio;
	final AudioItem item;
	
	Audio482539$16(Audio482539 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public void onLoaded(ResolvedTrack resolvedtrack) {
		audio.showTrackInfo(item, resolvedtrack);
	}

	@Override
	public void onError(String source, int code) {
		// Only these two codes keep the source. Other error codes are dropped.
		if (code == StreamInfoTask.ERROR_NOT_7_HTML || code == StreamInfoTask.ERROR_IO) {
			audio.lastBadHtml = source;
		}
	}
}
