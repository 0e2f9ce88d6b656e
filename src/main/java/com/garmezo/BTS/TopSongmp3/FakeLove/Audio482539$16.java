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
	public void onError(String s, int i) {
		// Only codes -3 and -1 keep the message. Other error codes are dropped.
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}
}
