/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.widget.Toast;

final class Audio517807$19
implements Runnable
{
	final Audio517807 owner;
	Audio517807$19(Audio517807 audio517807)
	{
		owner = audio517807;
	}

	@Override
	public final void run()
    {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
