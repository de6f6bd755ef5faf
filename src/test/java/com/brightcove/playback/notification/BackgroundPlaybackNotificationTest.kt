/*
 * Exercises BackgroundPlaybackNotification together with MediaPlaybackService under Robolectric,
 * playing a generated one-minute silent WAV through ExoMediaPlayback. setUp writes the file,
 * registers the service through hostService and gives the notification a config whose listener
 * records each post and cancel it hears. tearDown cancels the notification and releases the
 * playbacks. Most tests start a TestPlayback through play(), which waits until the player plays,
 * and then call show() through shown(), which waits for an ongoing post. They then check the
 * posted notification, its content intent, the service's foreground state or what the playback
 * received.
 */
package com.brightcove.playback.notification

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.brightcove.playback.notification.example.ExampleActivity
import com.brightcove.playback.notification.example.hostService
import com.brightcove.playback.notification.example.idleUntil
import com.brightcove.playback.notification.example.inForeground
import com.brightcove.playback.notification.example.ongoing
import com.brightcove.playback.notification.example.postedNotifications
import com.brightcove.playback.notification.example.startExample
import com.brightcove.player.playback.BrightcoveNotificationListener
import com.brightcove.player.playback.ExoMediaPlayback
import com.brightcove.player.playback.MediaPlayback
import com.brightcove.player.playback.PlaybackNotification
import com.brightcove.player.playback.PlaybackNotification.StreamType
import com.brightcove.player.playback.PlaybackNotificationConfig
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundPlaybackNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, and setUp gives this notification a fresh config
     * whose listener writes into this instance's posts and cancels.
     */
    private val notification = BackgroundPlaybackNotification.getInstance(app) as BackgroundPlaybackNotification
    private val wav = File.createTempFile("tone", ".wav").apply { deleteOnExit() }
    /**
     * Holds every playback passed to play(), so tearDown can release each session and player.
     */
    private val playbacks = mutableListOf<ExoMediaPlayback>()
    private val posts = mutableListOf<Notification>()
    private val cancels = mutableListOf<Int>()
    private lateinit var service: MediaPlaybackService

    /** Records what reaches it from the notification and the service. */
    private inner class TestPlayback(private val live: Boolean = false) :
        ExoMediaPlayback(app, ExoPlayer.Builder(app).build()) {
        /**
         * Records each play or pause code that arrives, in order; ExoMediaPlayback plays on 0 and
         * pauses on 1.
         */
        val actions = mutableListOf<Int>()
        /**
         * Counts the calls that reach the playback; the service test expects one after two
         * removals.
         */
        var taskRemovals = 0
        /**
         * A live TestPlayback with no DVR over the WAV gives the AudioLive stream type.
         */
        override fun isLive() = live
        override fun hasDvr() = false
        override fun onHandlePlayPauseAction(action: Int) {
            actions += action
            super.onHandlePlayPauseAction(action)
        }
        override fun onTaskRemoved(rootIntent: Intent) {
            taskRemovals++
            super.onTaskRemoved(rootIntent)
        }
    }

    private fun config() = PlaybackNotificationConfig(app).apply {
        notificationListener = object : BrightcoveNotificationListener {
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                posts += notification
            }
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                cancels += notificationId
            }
        }
    }

    @Before
    fun setUp() {
        // A minute of 8 kHz 8-bit mono PCM silence.
        val size = 8000 * 60
        // The data is 8000 one-byte samples a second for 60 s, which is 480000 bytes. The RIFF
        // size field counts the file minus its first 8 bytes, so it is 44 − 8 = 36 header bytes
        // plus the data.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size)
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        wav.writeBytes(header.array() + ByteArray(size) { 0x80.toByte() })
        // The service is registered before any show(), so starting and binding
        // MediaPlaybackService reach this instance.
        service = hostService(app)
        notification.setConfig(config())
    }

    @After
    fun tearDown() {
        // The notification is cancelled while the playbacks still exist; each session is then
        // released before the player it wraps.
        notification.cancel()
        playbacks.forEach { it.mediaSession.release(); it.player.release() }
    }

    /**
     * Starts the WAV, then hands the playback over and waits, since the player prepares on its own
     * thread and reports playing only once it is ready.
     */
    private fun <T : ExoMediaPlayback> play(playback: T): T {
        playbacks += playback
        playback.player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav)))
        playback.player.prepare()
        playback.player.play()
        notification.setPlayback(playback)
        idleUntil { playback.player.isPlaying }
        return playback
    }

    private fun shown(): Notification {
        assertTrue(notification.show())
        // A post can arrive later on the looper, and a paused post is not ongoing, so this waits
        // for an ongoing one before single() requires it to be the only notification.
        idleUntil { postedNotifications(app).any(::ongoing) }
        return postedNotifications(app).single()
    }

    @Test
    fun examplePlaysInTheBackgroundUntilCancelled() {
        val controller = startExample(app, listOf(wav.path))
        val activity = controller.get()
        // The WAV has only an audio format and is not live, so the type is Audio, which is among
        // the default config's types.
        assertEquals(StreamType.Audio, notification.currentlyPlayingStreamType)
        assertEquals(true, activity.shown)
        assertTrue(notification.isVisible())
        val posted = postedNotifications(app).single()
        assertTrue(ongoing(posted))
        assertEquals(wav.name, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The post carries the session's platform token, which links it to this playback's
        // MediaSession.
        assertEquals(activity.playback.mediaSession.platformToken, posted.extras.get(Notification.EXTRA_MEDIA_SESSION))
        assertTrue(posted.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The WAV has no artwork, so no large icon is expected.
        assertNull(posted.getLargeIcon())
        val content = shadowOf(posted.contentIntent).savedIntent
        // The content intent names the hosting activity and the id of its BaseVideoView.
        assertTrue(content.getBooleanExtra(PlaybackNotificationImpl.Extras.NOTIFICATION, false))
        assertEquals(ExampleActivity::class.java.name, content.getStringExtra(PlaybackNotificationImpl.Extras.CLASS_NAME))
        assertEquals(ExampleActivity.VIDEO_VIEW_ID, content.getIntExtra(PlaybackNotificationImpl.Extras.VIEW_ID, 0))
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
        assertTrue(inForeground(service))
        // 1 is the default notificationId of PlaybackNotificationConfig.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)

        notification.cancel()
        assertTrue(postedNotifications(app).isEmpty())
        assertFalse(notification.isVisible())
        // No receiver is left for media3's notification pause action.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent("androidx.media3.ui.notification.pause")))
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
        assertFalse(inForeground(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.pause().stop().destroy()
    }

    @Test
    fun streamTypeComesFromTheFormatsWithVideoFirst() {
        val format = Format.Builder().build()
        fun type(video: Format?, audio: Format?, live: Boolean, dvr: Boolean): StreamType? {
            // Answers only the two format getters; every other call returns null, which throws
            // NullPointerException where the result is a primitive.
            val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, _ ->
                if (method.name == "getVideoFormat") video else if (method.name == "getAudioFormat") audio else null
            } as ExoPlayer
            notification.setPlayback(object : MediaPlayback<ExoPlayer> {
                override fun getPlayer() = player
                override fun isLive() = live
                override fun hasDvr() = dvr
                override fun onTaskRemoved(rootIntent: Intent) {}
            })
            return notification.currentlyPlayingStreamType
        }
        // Video wins whenever a video format exists, and DVR counts only when live: here live is
        // false and DVR true, and the type is still Video.
        assertEquals(StreamType.Video, type(format, format, false, true))
        assertEquals(StreamType.VideoLive, type(format, format, true, false))
        // Video with no audio, live and with DVR gives VideoLiveDvr.
        assertEquals(StreamType.VideoLiveDvr, type(format, null, true, true))
        assertEquals(StreamType.Audio, type(null, format, false, true))
        assertEquals(StreamType.AudioLive, type(null, format, true, false))
        assertEquals(StreamType.AudioLiveDvr, type(null, format, true, true))
        // With neither format there is no type, whatever the flags.
        assertNull(type(null, null, true, true))
        notification.setPlayback(null)
        assertNull(notification.currentlyPlayingStreamType)
        assertFalse(notification.show())
    }

    @Test
    fun showRefusesUnlistedTypesAndLiveAudioHasNoChronometer() {
        play(TestPlayback(live = true))
        // AudioLive is missing from this list, so show() refuses and nothing becomes visible.
        notification.setStreamTypes(StreamType.Audio, StreamType.Video)
        assertFalse(notification.show())
        assertFalse(notification.isVisible())
        notification.setStreamTypes(StreamType.AudioLive)
        // Once AudioLive is listed the notification shows, but without a chronometer.
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    }

    @Test
    fun customConfigShapesTheNotificationAndItsListenerHearsIt() {
        notification.setConfig(config().apply {
            notificationId = 7
            channelId = "custom"
            smallIconResourceId = androidx.media3.ui.R.drawable.exo_icon_play
            color = Color.RED
            colorized = false
            // Next, previous and fast forward are off while rewind stays on by default, which
            // leaves Rewind and Pause. With rewind in the compact view as well, the compact
            // indices are 0 and 1.
            useNextAction = false
            usePreviousAction = false
            useFastForwardAction = false
            useRewindActionInCompactView = true
            visibility = Notification.VISIBILITY_SECRET
            priority = Notification.PRIORITY_MIN
        })
        play(TestPlayback())
        val posted = shown()
        assertSame(posted, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(7))
        assertEquals("custom", posted.channelId)
        assertEquals(androidx.media3.ui.R.drawable.exo_icon_play, posted.smallIcon.resId)
        assertEquals(Color.RED, posted.color)
        assertEquals(Notification.VISIBILITY_SECRET, posted.visibility)
        assertEquals(Notification.PRIORITY_MIN, @Suppress("DEPRECATION") posted.priority)
        assertFalse(posted.extras.getBoolean(Notification.EXTRA_COLORIZED))
        assertEquals(listOf("Rewind", "Pause"), posted.actions.map { it.title.toString() })
        assertEquals(listOf(0, 1), posted.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)?.toList())
        // The listener received the very object that was posted.
        assertSame(posted, posts.last())
        notification.cancel()
        // Exactly one cancel is expected, for id 7.
        assertEquals(listOf(7), cancels)
    }

    @Test
    fun serviceIsPromotedByEachOngoingPostAndHandsOnTaskRemovalOnce() {
        val playback = play(TestPlayback())
        shown()
        idleUntil { inForeground(service) }
        playback.player.pause()
        // Pausing posts a notification that is not ongoing. Playing again posts an ongoing one,
        // and the service's foreground notification follows that latest post.
        idleUntil { !ongoing(posts.last()) }
        playback.player.play()
        idleUntil { ongoing(posts.last()) }
        assertSame(posts.last(), shadowOf(service).lastForegroundNotification)
        // START_STICKY is expected whether or not an intent is given.
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent(), 0, 1))
        // A sticky service that the system recreates is started again with a null intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
        service.onTaskRemoved(Intent())
        service.onTaskRemoved(Intent())
        // Two removals on the service reach the playback once.
        assertEquals(1, playback.taskRemovals)
    }

    @Test
    fun notificationPlayAndPauseReachThePlayback() {
        val playback = play(TestPlayback())
        shown().actions.first { it.title == "Pause" }.actionIntent.send()
        // After Pause the posted notification offers Play instead; waiting for that shows the
        // pause took effect.
        idleUntil { postedNotifications(app).single().actions.any { it.title == "Play" } }
        assertFalse(playback.player.playWhenReady)
        postedNotifications(app).single().actions.first { it.title == "Play" }.actionIntent.send()
        idleUntil { playback.player.playWhenReady }
        // distinct drops repeats and keeps the order of first arrival: Pause (1) before Play (0).
        assertEquals(listOf(1, 0), playback.actions.distinct())
    }

    @Test
    fun configAdapterGivesTheContent() {
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        notification.setConfig(config().apply {
            adapter = object : PlaybackNotification.MediaDescriptionAdapter {
                override fun getCurrentContentTitle(playback: MediaPlayback<*>?) = "Title"
                override fun getCurrentContentText(playback: MediaPlayback<*>?) = "Text"
                override fun getCurrentSubText(playback: MediaPlayback<*>?) = "Sub"
                override fun getCurrentLargeIcon(
                    playback: MediaPlayback<*>?,
                    callback: PlaybackNotification.BitmapCallback
                ): Bitmap? {
                    // The icon comes only through the callback and the method returns null, so the
                    // first post may lack it; the test waits for a post that has it.
                    callback.onBitmap(icon)
                    return null
                }
            }
        })
        play(TestPlayback())
        shown()
        idleUntil { postedNotifications(app).single().getLargeIcon() != null }
        val extras = postedNotifications(app).single().extras
        assertEquals("Title", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Text", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Sub", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
    }

    @Test
    fun impliedIntentFallsBackWithoutTheHostingActivity() {
        play(TestPlayback())
        // With no activity started there is no content intent.
        assertNull(shown().contentIntent)
        // Cancelled so that the next show() is made after an activity exists.
        notification.cancel()
        Robolectric.buildActivity(Activity::class.java).setup()
        val content = shadowOf(shown().contentIntent).savedIntent
        // A plain Activity, with no BaseVideoView, gives the notification flag but no class name.
        assertTrue(content.getBooleanExtra(PlaybackNotificationImpl.Extras.NOTIFICATION, false))
        assertFalse(content.hasExtra(PlaybackNotificationImpl.Extras.CLASS_NAME))
    }
}
