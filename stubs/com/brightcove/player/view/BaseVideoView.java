// Stand-in for the player SDK's BaseVideoView, which can't be had here: a view holding a playback.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;
import com.brightcove.player.playback.MediaPlayback;

public class BaseVideoView extends FrameLayout {
    private MediaPlayback<?> playback;

    public BaseVideoView(Context context) {
        super(context);
    }

    public MediaPlayback<?> getPlayback() {
        return playback;
    }

    public void setPlayback(MediaPlayback<?> playback) {
        this.playback = playback;
    }
}
