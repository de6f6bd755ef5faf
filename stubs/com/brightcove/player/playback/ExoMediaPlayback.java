// Stand-in for the player SDK's ExoMediaPlayback, which can't be had here: an ExoPlayer with a
// media3 MediaSession around it.
package com.brightcove.player.playback;

import android.content.Context;
import android.content.Intent;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

/**
 * Wraps the given ExoPlayer and builds one media3 MediaSession around it when constructed; the
 * live and DVR checks read the player's current media item.
 */
public class ExoMediaPlayback implements MediaPlayback<ExoPlayer> {
    private final ExoPlayer player;
    private final MediaSession mediaSession;

    public ExoMediaPlayback(Context context, ExoPlayer player) {
        this.player = player;
        this.mediaSession = new MediaSession.Builder(context, player).build();
    }

    @Override
    public ExoPlayer getPlayer() {
        return player;
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }

    @Override
    public boolean isLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public boolean hasDvr() {
        return isLive() && player.isCurrentMediaItemSeekable();
    }

    /** 0 plays, 1 pauses. */
    public void onHandlePlayPauseAction(int action) {
        if (action == 0) {
            player.play();
        } else if (action == 1) {
            player.pause();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        player.stop();
    }
}
