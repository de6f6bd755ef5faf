/*
 * Shows a media notification for the current playback through a media3 PlayerNotificationManager,
 * and keeps a foreground MediaPlaybackService alive while that notification is ongoing. show()
 * attaches the player and session token only when the stream type, worked out from the player's
 * formats, is one of the configured types; cancel() detaches the player. The manager's posted and
 * cancelled callbacks drive the service: the first ongoing post starts and binds the service and
 * parks the notification until the binding arrives, and cancellation unbinds and stops it, or
 * marks it to be stopped if the bind is still pending. A receiver registered on each post forwards
 * play and pause actions to the playback, and getInstance hands out one lazily created instance.
 */
package com.brightcove.playback.notification

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerNotificationManager
import com.brightcove.player.playback.BrightcoveNotificationListener
import com.brightcove.player.playback.ExoMediaPlayback
import com.brightcove.player.playback.MediaPlayback
import com.brightcove.player.playback.PlaybackNotification
import com.brightcove.player.playback.PlaybackNotificationConfig
import com.brightcove.player.view.BaseVideoView

/**
 * [PlaybackNotification] implementation that uses a [PlayerNotificationManager].
 *
 *
 * Show notification:
 * ```
 * BackgroundPlaybackNotification.getInstance(context).show()
 * ```
 * Hide notification:
 * ```
 * BackgroundPlaybackNotification.getInstance(context).cancel()
 * ```
 * @see PlayerNotificationManager
 */
@OptIn(UnstableApi::class)
class BackgroundPlaybackNotification private constructor(context: Context) : PlaybackNotificationImpl() {

    /**
     * Set only from the binder in onServiceConnected and cleared on disconnect or teardown, so it
     * stays null while a bind is in flight.
     */
    private var service: MediaPlaybackService? = null
    /**
     * Stored through an unchecked cast; the service receives it here when already bound, or in
     * onServiceConnected otherwise.
     */
    private var playback: MediaPlayback<ExoPlayer>? = null
    /**
     * Rebuilt on every setConfig call, so a new config replaces the manager along with its adapter
     * and listener wiring.
     */
    private var notificationManager: PlayerNotificationManager? = null
    private var notificationListener: BrightcoveNotificationListener? = null
    private var appContext: Context? = null
    /**
     * Tracks only the show and cancel calls, not whether the system is currently displaying the
     * notification.
     */
    private var isNotificationVisible = false
    /**
     * Holds the first ongoing notification posted before a service exists; consumed when the
     * binding arrives and dropped if the service disconnects.
     */
    private var pendingNotification: PendingNotification? = null
    /**
     * Guards unbindService so it is only called while a binding is live.
     */
    private var isServiceConnected = false
    /**
     * Cached across setConfig calls so lifecycle callbacks are not registered again for the same
     * application.
     */
    private var impliedAdapter: ImpliedMediaDescriptionAdapter? = null
    /**
     * Set when the notification is cancelled while a bind is pending; read once the service
     * connects.
     */
    private var isCancelledWhileConnecting = false

    private class PendingNotification(
        val notification: Notification,
        val notificationId: Int
    )

    /**
     * A null value is stored but not passed to the service.
     */
    fun setPlayback(playback: MediaPlayback<*>?) {
        if (playback != null) {
            service?.setMediaPlayback(playback)
        }
        @Suppress("UNCHECKED_CAST")
        this.playback = playback as MediaPlayback<ExoPlayer>?
    }

    fun getPlayback(): MediaPlayback<ExoPlayer>? {
        return playback
    }

    /**
     * The listener and app context are stored before the manager is built, and createAdapter reads
     * the cached implied adapter while building it.
     */
    override fun setConfig(config: PlaybackNotificationConfig) {
        appContext = config.context.applicationContext
        notificationListener = config.notificationListener
        notificationManager = createPlayerNotificationManager(config)
        setStreamTypes(*config.types)
    }

    /**
     * The missing-permission case is only logged; the method goes on and can still return true.
     */
    override fun show(): Boolean {
        appContext?.let {
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(TAG, "No permission granted for posting notifications. " +
                        "Make sure to request the permission to post notification to the user.")
            }
        }
        val type = currentlyPlayingStreamType
        return if (isSupportedStreamType(type)) {
            // Live audio, with or without DVR, gets no chronometer; every other supported type
            // gets one. For example, AudioLive passes false and Video passes true.
            notificationManager?.setUseChronometer(
                type != PlaybackNotification.StreamType.AudioLive &&
                type != PlaybackNotification.StreamType.AudioLiveDvr)
            notificationManager?.setPlayer(playback?.player)
            // Reaching this branch means playback is set, and it must be an ExoMediaPlayback or
            // this cast throws.
            val mediaSession: MediaSession = (playback as ExoMediaPlayback).mediaSession
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The platform token lets the system tie the notification to the media session.
                notificationManager?.setMediaSessionToken(mediaSession.platformToken)
            }
            isNotificationVisible = true
            true
        } else {
            false
        }
    }

    @VisibleForTesting
    override fun cancel() {
        // Detaching the player makes the manager take down its notification, which reaches
        // onNotificationCancelled below and releases the service.
        notificationManager?.setPlayer(null)
        isNotificationVisible = false
        PlaybackNotification.NotificationImageLoader.clearCache()
    }

    override fun isVisible(): Boolean {
        return isNotificationVisible
    }

    /**
     * A video format wins over an audio format, so a video with sound is a video type. For
     * example, live with DVR and a video format gives VideoLiveDvr, and audio only and live
     * without DVR gives AudioLive. With no player or no formats yet, the result is null and show()
     * returns false.
     */
    @VisibleForTesting
    val currentlyPlayingStreamType: PlaybackNotification.StreamType?
        get() {
            val exoPlayer = playback?.player
            if (exoPlayer != null) {
                val isLive = playback?.isLive()
                val hasDvr = playback?.hasDvr()
                val videoFormat = exoPlayer.videoFormat
                if (videoFormat != null) {
                    return when {
                        isLive == true && hasDvr == true -> {
                            PlaybackNotification.StreamType.VideoLiveDvr
                        }
                        isLive == true -> {
                            PlaybackNotification.StreamType.VideoLive
                        }
                        else -> {
                            PlaybackNotification.StreamType.Video
                        }
                    }
                }
                val audioFormat = exoPlayer.audioFormat
                if (audioFormat != null) {
                    return when {
                        isLive == true && hasDvr == true -> {
                            PlaybackNotification.StreamType.AudioLiveDvr
                        }
                        isLive == true -> {
                            PlaybackNotification.StreamType.AudioLive
                        }
                        else -> {
                            PlaybackNotification.StreamType.Audio
                        }
                    }
                }
            }
            return null
        }

    /**
     * With no configured types, nothing is supported; otherwise this is a plain membership test.
     */
    private fun isSupportedStreamType(streamType: PlaybackNotification.StreamType?): Boolean {
        val streamTypes = streamTypes ?: return false
        return streamTypes.any { it == streamType }
    }

    private fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        if (DEBUG) {
            Log.d(TAG, "onNotificationCancelled() called with: notificationId = " +
                    "[$notificationId], dismissedByUser = [$dismissedByUser]")
        }
        // Pairs with the registration made on each post in onNotificationPosted.
        appContext?.unregisterReceiver(notificationReceiver)
        // A service still connecting is stopped once it connects, as it must first be promoted.
        isCancelledWhileConnecting = service == null && pendingNotification != null
        service?.let {
            // Teardown happens only for a live binding; stopForeground(true) also removes the
            // service's notification.
            if (appContext != null && isServiceConnected) {
                appContext?.unbindService(connection)
                isServiceConnected = false
                @Suppress("DEPRECATION")
                it.stopForeground(true)
                it.isForegroundService = false
                it.stopSelf()
                service = null
            }
        }
    }

    /**
     * Only ongoing posts start or promote the service, so a post that is not ongoing leaves the
     * service as it is.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun onNotificationPosted(
        notificationId: Int,
        notification: Notification,
        isOngoing: Boolean
    ) {
        if (DEBUG) {
            Log.d(TAG, "onNotificationPosted() called with: notificationId = " +
                    "[$notificationId], notification = [$notification], ongoing = [$isOngoing]")
        }
        // From API 33 the registration passes an explicit export flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            appContext?.registerReceiver(notificationReceiver, playerNotificationFilter)
        } else {
            appContext?.registerReceiver(
                notificationReceiver,
                playerNotificationFilter,
                Context.RECEIVER_EXPORTED
            )
        }
        // A fresh post supersedes a cancel that arrived during an earlier bind.
        isCancelledWhileConnecting = false
        val currentService = service
        // On the first ongoing post, the service is started as a foreground service and bound. It
        // must call startForeground soon afterwards, which happens on connection from the parked
        // notification.
        if (currentService == null && isOngoing && appContext != null) {
            pendingNotification = PendingNotification(notification, notificationId)
            val serviceIntent = Intent(appContext, MediaPlaybackService::class.java)
            appContext?.let {
                ContextCompat.startForegroundService(it, serviceIntent)
                it.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            }
        } else if (isOngoing && currentService != null) {
            currentService.startForeground(notificationId, notification)
            currentService.isForegroundService = true
        }
    }

    /**
     * The steps on connection run in order: take the service, hand it the playback, promote it,
     * mark it bound, and then undo everything if a cancel came in meanwhile.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as MediaPlaybackService.Binder).getService()
            playback?.let { service?.setMediaPlayback(it) }
            handlePendingNotification()
            isServiceConnected = true
            if (isCancelledWhileConnecting) {
                isCancelledWhileConnecting = false
                appContext?.unbindService(this)
                isServiceConnected = false
                @Suppress("DEPRECATION")
                service?.stopForeground(true)
                service?.isForegroundService = false
                service?.stopSelf()
                service = null
            }
        }

        // Clears every piece of binding state, so the next ongoing post starts and binds a new
        // service.
        override fun onServiceDisconnected(name: ComponentName) {
            isServiceConnected = false
            pendingNotification = null
            service = null
        }

        // Promotes the service to the foreground with the notification posted before binding.
        private fun handlePendingNotification() {
            pendingNotification?.let {
                // The comparison is strict, so API 33 still uses the two-argument form, and only
                // later versions pass the media playback service type.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    service?.startForeground(
                        it.notificationId,
                        it.notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    service?.startForeground(it.notificationId, it.notification)
                }
                // The parked notification is used once and then cleared.
                service?.isForegroundService = true
                pendingNotification = null
            }
        }
    }

    /**
     * Does nothing unless the playback is an ExoMediaPlayback. A play action passes 0 and a pause
     * action passes 1; other actions are ignored.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (DEBUG) {
                Log.d(TAG, "onReceive() called with: context = [$context], intent = [$intent]")
            }
            if (playback is ExoMediaPlayback) {
                val exoMediaPlayback = playback as? ExoMediaPlayback
                when (intent.action) {
                    PlayerNotificationManager.ACTION_PLAY ->
                        exoMediaPlayback?.onHandlePlayPauseAction(0)
                    PlayerNotificationManager.ACTION_PAUSE ->
                        exoMediaPlayback?.onHandlePlayPauseAction(1)
                }
            }
        }
    }

    private fun createAdapter(
        config: PlaybackNotificationConfig
    ): PlayerNotificationManager.MediaDescriptionAdapter {
        // Without an adapter in the config, the intent is taken from whichever activity is shown.
        // The implied adapter is kept and reused for the same application, so its lifecycle
        // callbacks are registered once.
        val adapter = config.adapter
            ?: impliedAdapter?.takeIf { it.application == config.context.applicationContext }
            ?: ImpliedMediaDescriptionAdapter(config.context).also { impliedAdapter = it }
        // The wrapper answers the manager's Player-based calls from this instance's playback
        // field.
        return Adapter(adapter)
    }

    @SuppressLint("WrongConstant")
    private fun createPlayerNotificationManager(
        config: PlaybackNotificationConfig
    ): PlayerNotificationManager {
        // The builder fixes the notification id, channel, adapter and listener; the setters below
        // apply the rest of the config.
        val playerNotificationManager =
            PlayerNotificationManager.Builder(config.context, config.notificationId, config.channelId)
                .setChannelImportance(config.channelImportance)
                .setChannelNameResourceId(config.channelNameResourceId)
                .setMediaDescriptionAdapter(createAdapter(config))
                .setNotificationListener(listener)
                .build()
        with(playerNotificationManager) {
            setSmallIcon(config.smallIconResourceId)
            setUseNextAction(config.useNextAction)
            setUsePreviousAction(config.usePreviousAction)
            setUseNextActionInCompactView(config.useNextActionInCompactView)
            setUsePreviousActionInCompactView(config.usePreviousActionInCompactView)
            setColor(config.color)
            setColorized(config.colorized)
            setUseFastForwardAction(config.useFastForwardAction)
            setUseFastForwardActionInCompactView(config.useFastForwardActionInCompactView)
            setUsePlayPauseActions(config.usePlayPauseActions)
            setUseRewindAction(config.useRewindAction)
            setUseRewindActionInCompactView(config.useRewindActionInCompactView)
            // The stop action is always off, whatever the config holds.
            setUseStopAction(false)
            setVisibility(config.visibility)
            setPriority(config.priority)
            // This is only the default; show() switches the chronometer off for live audio.
            setUseChronometer(true)
        }
        return playerNotificationManager
    }

    /**
     * Each callback runs this class's own service handling first and then forwards to the listener
     * from the config, if there is one.
     */
    private val listener: PlayerNotificationManager.NotificationListener =
        object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationCancelled(
                notificationId: Int,
                dismissedByUser: Boolean
            ) {
                this@BackgroundPlaybackNotification.onNotificationCancelled(
                    notificationId, dismissedByUser)
                notificationListener?.onNotificationCancelled(notificationId, dismissedByUser)
            }

            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                ongoing: Boolean
            ) {
                this@BackgroundPlaybackNotification.onNotificationPosted(
                    notificationId, notification, ongoing)
                notificationListener?.onNotificationPosted(notificationId, notification, ongoing)
            }
        }

    // Runs after the listener above is initialized, since the notification manager needs it.
    init {
        setConfig(PlaybackNotificationConfig(context))
    }

    /**
     * Every method ignores the player argument and passes the playback field to the delegate
     * instead.
     */
    private inner class Adapter(
        private val delegate: PlaybackNotification.MediaDescriptionAdapter
    ) : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence {
            return delegate.getCurrentContentTitle(playback)
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return delegate.createCurrentContentIntent(playback)
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return delegate.getCurrentContentText(playback)
        }

        override fun getCurrentSubText(player: Player): CharSequence? {
            return delegate.getCurrentSubText(playback)
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            // A bitmap returned at once goes straight back to the manager; one delivered later
            // reaches the manager only when it is non-null.
            return delegate.getCurrentLargeIcon(playback) { bitmap ->
                if (bitmap != null) {
                    callback.onBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Remembers an intent taken from the started, resumed or paused activity, so the notification
     * can reopen that activity.
     */
    private class ImpliedMediaDescriptionAdapter(context: Context)
        : PlaybackNotification.MediaDescriptionAdapter {

        val application = context.applicationContext as Application
        private var impliedIntent: Intent? = null

        companion object {
            /**
             * PendingIntent request code that needs to be non-zero.
             */
            private const val NON_ZERO_REQUEST_CODE = 1985

            /**
             * A null activity gives an empty list; otherwise the search starts from the content
             * root.
             */
            private fun views(activity: Activity?): List<View> {
                val list = mutableListOf<View>()
                if (activity == null) {
                    return list
                }
                val root = activity.findViewById<ViewGroup>(android.R.id.content)
                return views(root)
            }

            /**
             * Lists the group and then its descendants depth-first, in child order. For example,
             * root with children A and G, where G holds B, gives root, A, G, B.
             */
            private fun views(group: ViewGroup): List<View> {
                val list = mutableListOf<View>()
                list.add(group)
                for (i in 0 until group.childCount) {
                    val child = group.getChildAt(i)
                    if (child is ViewGroup) {
                        list.addAll(views(child))
                    } else {
                        list.add(child)
                    }
                }
                return list
            }
        }

        init {
            // Registered once per adapter instance, on creation.
            application.registerActivityLifecycleCallbacks(
                object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityStarted(activity: Activity) {
                        updateImpliedIntent(activity)
                    }
                    override fun onActivityResumed(activity: Activity) {
                        updateImpliedIntent(activity)
                    }
                    override fun onActivityPaused(activity: Activity) {
                        updateImpliedIntent(activity)
                    }
                    override fun onActivityStopped(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                })
        }

        /**
         * The intent gets the class name and view id extras only when this activity holds a
         * BaseVideoView bound to the current playback; such an activity always overwrites the
         * intent.
         */
        private fun updateImpliedIntent(activity: Activity) {
            val notification = getInstance(activity) as? BackgroundPlaybackNotification
            val playback = notification?.getPlayback()

            if (playback is ExoMediaPlayback) {
                val baseVideoView = findVideoView(activity, playback)
                if (baseVideoView != null && baseVideoView.getPlayback() == playback) {
                    impliedIntent = Intent(activity.intent)
                    impliedIntent?.run {
                        putExtra(Extras.NOTIFICATION, true)
                        putExtra(Extras.CLASS_NAME, activity.javaClass.name)
                        putExtra(Extras.VIEW_ID, baseVideoView.id)
                    }
                }
            }
            // The plain fallback is used only when no intent exists yet. For example, after
            // activity A with the video view sets the intent, a later activity B without it leaves
            // A's intent in place.
            if (impliedIntent == null) {
                impliedIntent = Intent(activity.intent)
                impliedIntent?.putExtra(Extras.NOTIFICATION, true)
            }
        }

        /**
         * Until some activity has been seen, the interface's default is used.
         */
        override fun createCurrentContentIntent(playback: MediaPlayback<*>?): PendingIntent? {
            val intent = impliedIntent
            if (intent == null) {
                Log.w(TAG, "createCurrentContentIntent: Could not imply the PendingIntent")
                return super.createCurrentContentIntent(playback)
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
            // instead of stacking a new one.
            intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            // FLAG_IMMUTABLE is added from API 23.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT

            // The fixed request code with FLAG_UPDATE_CURRENT means each call updates the extras
            // of the same PendingIntent rather than creating another.
            return PendingIntent.getActivity(application, NON_ZERO_REQUEST_CODE, intent, flags)
        }

        /**
         * Returns the first match in traversal order, or null.
         */
        private fun findVideoView(activity: Activity, playback: MediaPlayback<*>): BaseVideoView? {
            for (view in views(activity)) {
                if (view is BaseVideoView) {
                    if (view.getPlayback() == playback) {
                        return view
                    }
                }
            }
            return null
        }
    }

    companion object {
        private const val TAG = "BrightcoveNotification"
        /**
         * Gates the verbose callback logging.
         */
        private var DEBUG = false

        /**
         * One filter covering the play and pause actions, shared by every registration of the
         * receiver.
         */
        private val playerNotificationFilter = IntentFilter().apply {
            addAction(PlayerNotificationManager.ACTION_PLAY)
            addAction(PlayerNotificationManager.ACTION_PAUSE)
        }

        @Volatile
        private var singleton: BackgroundPlaybackNotification? = null

        /**
         * Double-checked locking on the volatile field. Only the first caller's context is used,
         * to build the default config; later contexts are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): PlaybackNotification? {
            if (singleton == null) {
                synchronized(BackgroundPlaybackNotification::class.java) {
                    if (singleton == null) {
                        singleton = BackgroundPlaybackNotification(context)
                    }
                }
            }
            return singleton
        }
    }
}
