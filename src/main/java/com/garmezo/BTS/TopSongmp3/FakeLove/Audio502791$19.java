/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.widget.Toast;

final class Audio502791$19 implements Runnable {
	final Audio502791 outer;

	Audio502791$19(Audio502791 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
