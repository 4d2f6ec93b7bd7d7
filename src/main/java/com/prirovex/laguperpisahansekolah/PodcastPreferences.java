package com.prirovex.laguperpisahansekolah;

import android.content.Context;

public class PodcastPreferences {
    /** The player type: this app only streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
