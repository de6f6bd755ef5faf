// Stand-in for the player SDK's notification listener, which can't be had here.
package com.brightcove.player.playback;

import android.app.Notification;

public interface BrightcoveNotificationListener {
    default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {}

    default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {}
}
