/*
 * Acts as the host app under Robolectric: it grants the notification permission, answers binds
 * with a MediaPlaybackService, starts ExampleActivity on the given files and prints what the
 * notification and the service report. After those printouts it fires the notification's Pause
 * action and then cancels the notification, printing the player and service state after each step.
 * BackgroundPlaybackNotificationTest shares the top-level functions, and every wait goes through
 * idleUntil, which drives the main looper where the player's callbacks arrive.
 */
package com.brightcove.playback.notification.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.brightcove.playback.notification.MediaPlaybackService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs ExampleActivity under Robolectric on the files named by -Dexample.files (comma separated)
 * and prints what the notification and the service do. Only PCM WAV files decode here.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val service = hostService(app)
        // An unset property gives an empty string, which splits into one blank entry and leaves no
        // files; "a.wav,,b.wav" gives two files.
        val files = System.getProperty("example.files").orEmpty().split(',').filter { it.isNotBlank() }
        val controller = startExample(app, files.map { File(it).absolutePath })
        val activity = controller.get()
        println("stream type: ${activity.notification.currentlyPlayingStreamType}")
        println("show(): ${activity.shown}")
        // single() fails unless exactly one notification is posted.
        val posted = postedNotifications(app).single()
        println("notification: title=${posted.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " text=${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                " actions=${posted.actions.orEmpty().map { it.title }}" +
                " ongoing=${ongoing(posted)}")
        val extras = shadowOf(posted.contentIntent).savedIntent.extras
        println("content intent extras: " +
                "${extras?.keySet()?.sorted()?.associateWith { extras.get(it).let { v -> (v as? Array<*>)?.toList() ?: v } }}")
        println("service in foreground: ${inForeground(service)}")
        posted.actions.first { it.title == "Pause" }.actionIntent.send()
        // The Pause broadcast is handled on the main looper, so the player pauses only once
        // idleUntil runs it.
        idleUntil { !activity.player.isPlaying }
        println("after pause broadcast, playing: ${activity.player.isPlaying}")
        activity.notification.cancel()
        println("after cancel: notifications=${postedNotifications(app).size}" +
                " service in foreground=${inForeground(service)}" +
                " stopped=${shadowOf(service).isStoppedBySelf}")
        controller.pause().stop().destroy()
    }
}

/** The host's part: notifications allowed, and bindService answered by MediaPlaybackService. */
fun hostService(app: Application): MediaPlaybackService {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
    // This registers the created service's binder for MediaPlaybackService's component, so a
    // bindService call to it connects to this instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, MediaPlaybackService::class.java), service.onBind(Intent()))
    return service
}

/** Starts ExampleActivity on the files and waits until its player plays. */
fun startExample(app: Application, files: List<String>): ActivityController<ExampleActivity> {
    val intent = Intent(app, ExampleActivity::class.java)
        .putExtra(ExampleActivity.EXTRA_FILES, files.toTypedArray())
    val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
    // The activity calls show() only once the player plays, and the post follows show(), so the
    // wait covers both.
    idleUntil { controller.get().player.isPlaying && postedNotifications(app).isNotEmpty() }
    return controller
}

fun postedNotifications(app: Application): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Infix and binds tighter than !=, so this tests the ongoing bit of the flags.
 */
fun ongoing(posted: Notification) = posted.flags and Notification.FLAG_ONGOING_EVENT != 0

fun inForeground(service: MediaPlaybackService): Boolean =
    service.isForegroundService && !shadowOf(service).isForegroundStopped

/** Runs the main looper, while the player works on its own threads, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(30).toNanos()
    while (!condition()) {
        if (System.nanoTime() > end) throw AssertionError("timed out")
        // idleFor moves Robolectric's clock 1 ms and runs the main-looper tasks that are due.
        // PacedAudioTrack plays by that clock, so the audio advances with it, while the real sleep
        // gives the player's own threads time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        Thread.sleep(1)
    }
}
