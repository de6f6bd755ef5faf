package com.brightcove.playback.notification

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.brightcove.player.playback.MediaPlayback
import java.lang.ref.WeakReference

/**
 * MediaPlaybackService class.
 *
 * This class is responsible for holding the service host required for usage when app moves to background.
 */
class MediaPlaybackService : Service() {

    val TAG: String = MediaPlaybackService::class.java.simpleName

    /**
     * Keep track of whether this is started as a foreground service.
     */
    @JvmField
    var isForegroundService = false

    private var playback: MediaPlayback<*>? = null

    fun setMediaPlayback(playback: MediaPlayback<*>) {
        Log.d(TAG, "setMediaPlayback() called with: playback = [$playback]")
        this.playback = playback
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed; the recreated service gets a
        // null intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        playback?.let {
            it.onTaskRemoved(rootIntent)
            // Cleared after forwarding so a later task removal is not passed on again and the
            // service no longer holds the playback.
            playback = null
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return Binder(this)
    }

    class Binder(service: MediaPlaybackService) : android.os.Binder() {
        /**
         * Held weakly so a client keeping the binder does not keep the service alive; getService()
         * returns null once it is collected.
         */
        private val serviceRef: WeakReference<MediaPlaybackService> = WeakReference(service)

        fun getService(): MediaPlaybackService? {
            return serviceRef.get()
        }
    }
}
