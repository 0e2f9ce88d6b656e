package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Application;

/**
 * Base class of AndromoApplication; it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
