/*
 * Holds the stream types a playback notification applies to (the three audio types by default) and
 * shared string keys, leaving configuring, showing and cancelling to subclasses.
 */
package com.brightcove.playback.notification

import com.brightcove.player.playback.PlaybackNotification
import com.brightcove.player.playback.PlaybackNotification.StreamType
import com.brightcove.player.playback.PlaybackNotificationConfig

/**
 * This is an internal class for playback notification.
 */
abstract class PlaybackNotificationImpl : PlaybackNotification {
    private var types = arrayOf(
            StreamType.Audio,
            StreamType.AudioLive,
            StreamType.AudioLiveDvr
    )

    object Extras {
        // Each key below is this prefix plus a suffix, e.g. "brightcove_view_id".
        private const val PREFIX = "brightcove_"
        const val NOTIFICATION = PREFIX + "notification"
        const val VIEW_ID = PREFIX + "view_id"
        const val CLASS_NAME = PREFIX + "class_name"
    }

    abstract fun setConfig(config: PlaybackNotificationConfig)

    @Suppress("UNCHECKED_CAST")
    override fun setStreamTypes(vararg types: StreamType) {
        // The vararg arrives as Array<out StreamType>; the unchecked cast lets it be stored as
        // Array<StreamType>.
        this.types = types as Array<StreamType>
    }

    override fun getStreamTypes(): Array<StreamType> {
        // Returns the stored array itself, so a caller's changes to it alter this notification's
        // types.
        return types
    }

    abstract override fun isVisible(): Boolean
    abstract override fun show(): Boolean
    abstract override fun cancel()
}
