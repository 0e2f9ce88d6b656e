/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.widget.Toast;

final class Audio502712$19 implements Runnable {
	final Audio502712 owner;

	Audio502712$19(Audio502712 owner) {
		this.owner = owner;
	}

	@Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
