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
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
