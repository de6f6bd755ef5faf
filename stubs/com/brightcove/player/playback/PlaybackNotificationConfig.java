// Stand-in for the player SDK's PlaybackNotificationConfig, which can't be had here: what the
// notification is built from, each member settable by the app.
package com.brightcove.player.playback;

import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import com.brightcove.player.R;

/**
 * Holds notification settings as public fields that the app can change, each with a fixed default;
 * only the context is required, and adapter and notificationListener start as null.
 */
public class PlaybackNotificationConfig {
    public final Context context;
    public int notificationId = 1;
    public String channelId = "playback_notification";
    public int channelImportance = NotificationManager.IMPORTANCE_LOW;
    public int channelNameResourceId = R.string.playback_notification_channel_name;
    public int smallIconResourceId = androidx.media3.ui.R.drawable.exo_notification_small_icon;
    public boolean usePlayPauseActions = true;
    public boolean useNextAction = true;
    public boolean useNextActionInCompactView = false;
    public boolean usePreviousAction = true;
    public boolean usePreviousActionInCompactView = false;
    public boolean useFastForwardAction = true;
    public boolean useFastForwardActionInCompactView = false;
    public boolean useRewindAction = true;
    public boolean useRewindActionInCompactView = false;
    public int color = NotificationCompat.COLOR_DEFAULT;
    public boolean colorized = true;
    public int visibility = NotificationCompat.VISIBILITY_PUBLIC;
    public int priority = NotificationCompat.PRIORITY_LOW;
    public PlaybackNotification.StreamType[] types = {
            PlaybackNotification.StreamType.Audio,
            PlaybackNotification.StreamType.AudioLive,
            PlaybackNotification.StreamType.AudioLiveDvr
    };
    public PlaybackNotification.MediaDescriptionAdapter adapter;
    public BrightcoveNotificationListener notificationListener;

    public PlaybackNotificationConfig(Context context) {
        this.context = context;
    }
}
