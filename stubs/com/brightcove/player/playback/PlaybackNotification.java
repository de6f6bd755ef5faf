// Stand-in for the player SDK's PlaybackNotification, which can't be had here: only the members
// that the library calls, with media descriptions read from the playback's player.
package com.brightcove.player.playback;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaMetadata;
import java.util.Arrays;

public interface PlaybackNotification {

    enum StreamType { Audio, AudioLive, AudioLiveDvr, Video, VideoLive, VideoLiveDvr }

    void setStreamTypes(StreamType... types);

    StreamType[] getStreamTypes();

    boolean isVisible();

    boolean show();

    void cancel();

    interface BitmapCallback {
        void onBitmap(@Nullable Bitmap bitmap);
    }

    /** Describes the current media item; each default reads the playback player's metadata. */
    interface MediaDescriptionAdapter {
        default CharSequence getCurrentContentTitle(@Nullable MediaPlayback<?> playback) {
            CharSequence title = metadata(playback).title;
            return title == null ? "" : title;
        }

        @Nullable
        default PendingIntent createCurrentContentIntent(@Nullable MediaPlayback<?> playback) {
            return null;
        }

        @Nullable
        default CharSequence getCurrentContentText(@Nullable MediaPlayback<?> playback) {
            return metadata(playback).artist;
        }

        @Nullable
        default CharSequence getCurrentSubText(@Nullable MediaPlayback<?> playback) {
            return null;
        }

        /** Returns the icon at once; the callback is for adapters that load it later. */
        @Nullable
        default Bitmap getCurrentLargeIcon(@Nullable MediaPlayback<?> playback, BitmapCallback callback) {
            return NotificationImageLoader.load(metadata(playback).artworkData);
        }

        private static MediaMetadata metadata(@Nullable MediaPlayback<?> playback) {
            return playback == null || playback.getPlayer() == null
                    ? MediaMetadata.EMPTY : playback.getPlayer().getMediaMetadata();
        }
    }

    /** Decodes artwork bytes and keeps the last image until {@link #clearCache()}. */
    final class NotificationImageLoader {
        private static byte[] cachedData;
        private static Bitmap cachedBitmap;

        private NotificationImageLoader() {}

        @Nullable
        static synchronized Bitmap load(@Nullable byte[] data) {
            if (data == null) {
                return null;
            }
            if (!Arrays.equals(data, cachedData)) {
                cachedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                cachedData = data.clone();
            }
            return cachedBitmap;
        }

        public static synchronized void clearCache() {
            cachedData = null;
            cachedBitmap = null;
        }
    }
}
