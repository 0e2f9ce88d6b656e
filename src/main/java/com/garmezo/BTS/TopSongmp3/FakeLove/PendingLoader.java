package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.AsyncTask;

/**
 * A track-info fetch that the screen can cancel; once cancelled it calls back no listener.
 */
abstract class PendingLoader<P, R> extends AsyncTask<P, Void, R> {
}
