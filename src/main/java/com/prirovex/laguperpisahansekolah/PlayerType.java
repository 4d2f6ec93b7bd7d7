/*
 * Player types; STREAM, the only one, is what PodcastPreferences.getPlayerType returns.
 */
package com.prirovex.laguperpisahansekolah;

public enum PlayerType {
    STREAM
}
