// Stand-in for the player SDK's MediaPlayback, which can't be had here: a player and its state.
package com.brightcove.player.playback;

import android.content.Intent;
import androidx.media3.common.Player;

public interface MediaPlayback<T extends Player> {
    T getPlayer();

    boolean isLive();

    boolean hasDvr();

    void onTaskRemoved(Intent rootIntent);
}
