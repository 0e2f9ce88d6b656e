package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * How the player takes its tracks; the app streams them.
 */
enum PlayerMode {
    STREAM
}
