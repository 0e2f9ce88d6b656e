/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.widget.Toast;

final class Audio482539$19 implements Runnable {

	final Audio482539 audio;
	
	Audio482539$19(Audio482539 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
