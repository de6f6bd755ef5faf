package com.brightcove.playback.notification.example

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for the device's audio output, set in robolectric.properties. Robolectric's own audio
 * track takes every sample at once, so a player would race through its media; this one plays at the
 * pace of Robolectric's clock from a buffer of half a second.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var written = 0L
    private var playedBeforeStart = 0L
    private var startedAt = -1L

    private fun bytesPerSecond() = track.sampleRate.toLong() * track.format.frameSizeInBytes

    private fun played(): Long = if (startedAt < 0) playedBeforeStart else
        minOf(written, playedBeforeStart + (SystemClock.uptimeMillis() - startedAt) * bytesPerSecond() / 1000)

    @Implementation
    override fun native_write_native_bytes(
        audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean
    ): Int {
        val accepted = minOf(sizeInBytes.toLong(), bytesPerSecond() / 2 - (written - played())).coerceAtLeast(0)
        written += accepted
        return accepted.toInt()
    }

    @Implementation
    override fun getPlaybackHeadPosition() = (played() / track.format.frameSizeInBytes).toInt()

    @Implementation
    override fun play() {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
        super.play()
    }

    @Implementation
    protected fun native_pause() {
        playedBeforeStart = played()
        startedAt = -1
    }

    @Implementation
    override fun flush() {
        written = played()
    }
}
