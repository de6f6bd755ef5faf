/*
 * Plays a list of local files, each titled by its file name, through an ExoPlayer wrapped in
 * ExoMediaPlayback and in a BaseVideoView that fills the screen, and hands the same playback to
 * the BackgroundPlaybackNotification instance. A player listener calls show() the first time
 * playback starts. onDestroy cancels the notification, then releases the session and the player.
 */
package com.brightcove.playback.notification.example

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.brightcove.playback.notification.BackgroundPlaybackNotification
import com.brightcove.player.playback.ExoMediaPlayback
import com.brightcove.player.view.BaseVideoView
import java.io.File

/**
 * An app's player screen: plays the media files named in its intent and keeps them playing in the
 * background with a media notification, shown once the player plays.
 */
class ExampleActivity : Activity() {
    lateinit var player: ExoPlayer
    lateinit var playback: ExoMediaPlayback
    lateinit var notification: BackgroundPlaybackNotification
    /**
     * Stays null until the player first plays, then holds what show() returned, so later pause and
     * play changes never call show() again.
     */
    var shown: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = ExoPlayer.Builder(this).build()
        for (path in intent.getStringArrayExtra(EXTRA_FILES).orEmpty()) {
            val file = File(path)
            player.addMediaItem(MediaItem.Builder().setUri(Uri.fromFile(file))
                .setMediaMetadata(MediaMetadata.Builder().setTitle(file.name).build()).build())
        }
        playback = ExoMediaPlayback(this, player)
        val videoView = BaseVideoView(this)
        // The tests expect this id under the VIEW_ID extra of the notification's content intent.
        videoView.id = VIDEO_VIEW_ID
        videoView.setPlayback(playback)
        setContentView(videoView)
        notification = BackgroundPlaybackNotification.getInstance(this) as BackgroundPlaybackNotification
        // The playback is set before playing starts, so the listener's show() has one; with no
        // playback, show() returns false.
        notification.setPlayback(playback)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying && shown == null) shown = notification.show()
            }
        })
        player.prepare()
        player.play()
    }

    override fun onDestroy() {
        notification.cancel()
        playback.mediaSession.release()
        player.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FILES = "files"
        const val VIDEO_VIEW_ID = 0x7f0a0001
    }
}
