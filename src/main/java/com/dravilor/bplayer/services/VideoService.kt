/*
 * Runs an ExoPlayer inside a bound Android service that plays a growing queue of DASH or default
 * media and keeps a foreground media notification. onCreate builds the player and track selector,
 * starts a main-looper tick and requests audio focus. onBind reads a media from the intent, queues
 * it, prepares and seeks to its checkpoint, then shows the notification and returns a binder
 * exposing the player, track selector, tick handler and a callback for queuing more media. Each
 * tick compares position with duration to publish fetch-next, completion and checkpoint events
 * through PlayerObservable, while notification buttons come back as start commands. onDestroy
 * publishes a close event, releases the player and stops the tick, notification and audio focus.
 */
package com.dravilor.bplayer.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.dravilor.bplayer.MediaPlayerActivity
import com.dravilor.bplayer.R
import com.dravilor.bplayer.drm.CustomDrmHttpDataSource
import com.dravilor.bplayer.drm.CustomDrmSessionManagerProvider
import com.dravilor.bplayer.log
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.observables.ServiceObservable
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes

/**
 * {@code VideoService} is responsible for setup and set the needed dependencies to reproduce a video.
 *
 * Should be killed as soon video should not be reproduced anymore.
 *
 */
class VideoService : Service(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Handler on the main looper that drives the periodic tick; the binder exposes it so clients
     * post to, or cancel on, the same queue.
     */
    private lateinit var currentPositionHandler: Handler
    private lateinit var currentPositionRunnable: Runnable

    // State
    private var hasFetchedNext: Boolean = false
    /**
     * Index of the media item that was playing when fetch-next was published; the resume seek
     * skips that item.
     */
    private var fetchedNextAtIndex: Int = 0
    /**
     * Set once the completion event is published, so it fires only once per pass above the 90%
     * mark until the position drops back below it.
     */
    private var hasNotifiedVideoDidFinish: Boolean = false

    // Utils
    private val MILLIS = 1000L
    /**
     * Seek step in milliseconds, used both for the player's own seek increments and for the
     * notification rewind and fast forward.
     */
    private val SEEK_TO_DURATION = 10000L
    /**
     * Seconds before the end at which fetch-next fires: a 600 s item gives a threshold of 450 s,
     * and any item shorter than 150 s is past the threshold from its start.
     */
    private val TIME_WINDOW_TO_FETCH_NEXT = 150L
    /**
     * Fraction of the duration in whole seconds past which an item counts as finished: a 600 s
     * item gives 540.0 s.
     */
    private val TIME_WINDOW_TO_COMPLETE = 0.9

    // Audio Focus
    private lateinit var audioManager: AudioManager

    // Notification
    private val ACTION_PLAY = "com.dravilor.bplayer.PLAY"
    /**
     * These index constants double as PendingIntent request codes and as the selector passed to
     * retreivePlaybackAction.
     */
    private val ACTION_PLAY_INDEX = 1
    private val ACTION_PAUSE = "com.dravilor.bplayer.PAUSE"
    private val ACTION_PAUSE_INDEX = 2
    private val ACTION_REWIND = "com.dravilor.bplayer.REWIND"
    private val ACTION_REWIND_INDEX = 3
    private val ACTION_FAST_FORWARD = "com.dravilor.bplayer.FAST_FORWARD"
    private val ACTION_FAST_FORWARD_INDEX = 4

    // Player
    private lateinit var player: ExoPlayer
    /**
     * The single concatenating source handed to the player in onBind; later media are appended to
     * it, so the queue grows without another prepare.
     */
    private lateinit var mediaSource: ConcatenatingMediaSource
    private lateinit var trackSelector: DefaultTrackSelector
    
    /**
     * Handed out through the binder so clients can queue the next media.
     */
    private val addMediaSources = this::addNextMedia

    // Media: the default media until onBind adds one, so a bind without a media still has a title
    // for the notification and an interval for the ticks
    private var bPlayerMedia = BPlayerMedia()
    /**
     * Converts the current media's checkpoint from seconds to milliseconds for seekTo, e.g. 12
     * becomes 12000; it always reads the media queued last.
     */
    private val checkpoint: Long
        get() = (bPlayerMedia.checkpoint * MILLIS).toLong()
    
    /**
     * Passed unchanged to postDelayed, so it is the delay in milliseconds between ticks.
     */
    private val checkpointInterval: Long
        get() = bPlayerMedia.checkpointInterval.toLong()

    companion object {
        private const val TAG = "VideoService"

        // Notification
        private const val REQUEST_CODE = 0
        private const val CONTENT_FLAG = 0
        // One id shared by notify, startForeground and cancel, so each bind replaces the same
        // notification and onDestroy removes it.
        private const val NOTIFICATION_ID = 123123123
        private const val NOTIFICATION_CHANNEL_ID = "ID"
        private const val NOTIFICATION_CHANNEL_NAME = "Mini-player"
        private const val NOTIFICATION_TEXT = "Northwind Media"

        // Actions Titles
        private const val REWIND_ACTION_TITLE = "Rewind"
        private const val PLAY_ACTION_TITLE = "Play"
        private const val PAUSE_ACTION_TITLE = "Pause"
        private const val FORWARD_ACTION_TITLE = "FastForward"
        
        // Formats
        private const val MPD_FORMAT_SUFFIX = ".mpd"

        // Dash
        private const val DASH_MEDIA_SOURCE_USER_AGENT = "BPExoPlayer"

        // Drm
        const val LICENSE_URL = "https://license.example/api"
    }

    /**
     * Each getter reads the service's field at call time; player, track selector and handler are
     * lateinit fields set in onCreate, which runs before any bind.
     */
    inner class VideoServiceBinder : Binder() {
        val playerInstance: ExoPlayer
            get() = player

        val addNextMediaHandler: (BPlayerMedia?) -> Unit
            get() = addMediaSources

        val trackSelector: DefaultTrackSelector
            get() = this@VideoService.trackSelector

        val currentPositionHandler: Handler
            get() = this@VideoService.currentPositionHandler
    }

    override fun onCreate() {
        super.onCreate()
        // The player must exist before the tick starts, since the runnable reads it on every run.
        initializePlayer()
        setCurrentPositionListener()

        // Audio Focus
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Focus is requested for the music stream; onAudioFocusChange acts only on a permanent
        // loss.
        audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        )
    }

    private fun initializePlayer() {
        // Setup
        trackSelector = DefaultTrackSelector(this)
        // English audio and Brazilian Portuguese text tracks are preferred when the stream offers
        // them.
        trackSelector.setParameters(
                trackSelector
                        .buildUponParameters()
                        .setPreferredAudioLanguage("en")
                        .setPreferredTextLanguage("pt-br")
                        .setRendererDisabled(C.TRACK_TYPE_VIDEO, false)
        )

        val loadControl = DefaultLoadControl()

        player = ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(SEEK_TO_DURATION)
                .setSeekForwardIncrementMs(SEEK_TO_DURATION)
                .setReleaseTimeoutMs(8000L)
                .setTrackSelector(trackSelector)
                .build()

        // Playback starts as soon as onBind prepares the player, with no separate play call.
        player.playWhenReady = true

        // Created empty; onBind fills it through addNextMedia before attaching it to the player.
        mediaSource = ConcatenatingMediaSource()
    }

    override fun onBind(intent: Intent?): IBinder {
        try {
            intent?.let {
                // If fromIntent or anything after it throws, prepare and seek are skipped and a
                // reproduction error is published, but the notification and binder are still
                // produced.
                this.addNextMedia(BPlayerMedia.fromIntent(TAG, it))

                player.addMediaSource(mediaSource)
                player.prepare()

                // Seeks within the first item to the saved position; a zero checkpoint starts from
                // the beginning.
                player.seekTo(checkpoint)
            }
        } catch (exception: Exception) {
            PlayerObservable.playerEvent = PlayerObservable.videoReproductionErrorEventData()
            log(TAG, exception)
        }

        // Runs after the media is queued, so the title is the new media's contentTitle, or the
        // default media's when the intent was null.
        displayNotification()
        return VideoServiceBinder()
    }

    /**
     * A null media does nothing; otherwise the media becomes current and its source is appended to
     * the queue.
     */
    private fun addNextMedia(nextMedia: BPlayerMedia?) {
        nextMedia?.let {
            // Replaced before building, so the DRM tokens in buildDashMediaSource and the
            // checkpoint getter refer to this media; it stays replaced even if building fails.
            bPlayerMedia = it

            val url = bPlayerMedia.url
            val mediaSource: MediaSource

            try {
                // Matches the suffix anywhere in the URL, so a path or query containing ".mpd"
                // also takes the DASH branch.
                if (url.contains(MPD_FORMAT_SUFFIX)) {
                    // Format is dash (mpd)
                    mediaSource = buildDashMediaSource(url)
                    // Appending to the concatenating source extends the player's playlist once
                    // onBind has attached it.
                    this.mediaSource.addMediaSource(mediaSource)
                } else {
                    // Try to build a default media source
                    mediaSource = buildDefaultMediaSource(url)
                    this.mediaSource.addMediaSource(mediaSource)
                }
            } catch (exception: Exception) {
                PlayerObservable.playerEvent = PlayerObservable.videoReproductionErrorEventData()
                log(TAG, exception)
            }
        }
    }

    /**
     * The factory infers the format from the URI; no DRM, user agent or tokens are set on this
     * path.
     */
    private fun buildDefaultMediaSource(url: String): MediaSource {
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).build()
        val mediaSourceFactory = DefaultMediaSourceFactory(this)

        return mediaSourceFactory.createMediaSource(mediaItem)
    }

    private fun buildDashMediaSource(url: String): DashMediaSource {
        // Segment downloads report to their own bandwidth meter; the manifest factory built next
        // carries only the user agent.
        val chunkSource = DefaultDashChunkSource.Factory(
                DefaultHttpDataSource.Factory()
                        .setUserAgent(DASH_MEDIA_SOURCE_USER_AGENT)
                        .setTransferListener(
                                DefaultBandwidthMeter.Builder(this).setResetOnNetworkTypeChange(false).build()
                        )
        )
        val manifest = DefaultHttpDataSource.Factory().setUserAgent(DASH_MEDIA_SOURCE_USER_AGENT)

        // DRM
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).setResetOnNetworkTypeChange(false).build()
        // License requests carry the current media's user and session tokens and report to a
        // separate bandwidth meter.
        val data = CustomDrmHttpDataSource.Factory()
                .setUserAgent(DASH_MEDIA_SOURCE_USER_AGENT)
                .setAuthToken(bPlayerMedia.userToken)
                .setSessionToken(bPlayerMedia.sessionToken)
                .setTransferListener(bandwidthMeter)

        // The provider receives the token-carrying data source factory and the license URL; the
        // two leading arguments are passed as null.
        val drmProvider = CustomDrmSessionManagerProvider(
                null,
                null,
                data,
                LICENSE_URL
        )

        // The MIME type is set to MPD so the item is treated as DASH, and the URL doubles as the
        // media id.
        val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setMediaId(url)
                .setTag(null)
                .build()

        return DashMediaSource
                .Factory(chunkSource, manifest)
                .setDrmSessionManagerProvider(drmProvider)
                .createMediaSource(mediaItem)
    }

    /**
     * Receives the PendingIntents from the notification buttons; a null intent or an unknown
     * action leaves playback unchanged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (intent.action) {
                ACTION_PLAY -> player.play()
                ACTION_PAUSE -> player.pause()
                // Computed from the current position with no lower bound here, e.g. rewinding from
                // 4000 ms requests -6000 ms.
                ACTION_REWIND -> player.seekTo(player.currentPosition - SEEK_TO_DURATION)
                ACTION_FAST_FORWARD -> player.seekTo(player.currentPosition + SEEK_TO_DURATION)
            }
        }

        // Just need and mode that wont kill the service
        return super.onStartCommand(intent, START_STICKY, startId)
    }

    // Audio focus
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Only a permanent loss sets the flag; transient losses and regains fall through,
                // and acting on the flag is left to observers of ServiceObservable.
                ServiceObservable.shouldDetach = true
            }
        }
    }

    // Block handler
    private fun setCurrentPositionListener() {
        currentPositionHandler = Handler(Looper.getMainLooper())
        // Runs on the main looper, the thread that built the player in onCreate, so every player
        // call here is made from that thread.
        currentPositionRunnable = Runnable {
            run {
                // Duration is not positive until the media is prepared, so early ticks only
                // reschedule.
                if (player.duration > 0) {
                    log((player.currentPosition / MILLIS).toString())

                    // All comparisons use whole seconds through integer division, e.g. 449999 ms
                    // counts as 449 s, below a 450 s threshold.
                    val shouldFetchNext =
                            player.currentPosition / MILLIS >= player.duration / MILLIS - TIME_WINDOW_TO_FETCH_NEXT
                    val hasFinishedVideo =
                            (player.currentPosition / MILLIS).toDouble() >= player.duration / MILLIS * TIME_WINDOW_TO_COMPLETE

                    // The branches are ordered so each tick handles at most one flag change, and a
                    // checkpoint is published only on ticks where no flag changes.
                    if (shouldFetchNext && !hasFetchedNext) {
                        PlayerObservable.playerEvent = PlayerObservable.fetchNextEventData()
                        hasFetchedNext = true
                        fetchedNextAtIndex = player.currentMediaItemIndex
                    } else if (!shouldFetchNext && hasFetchedNext) {
                        // Position fell back below the threshold after a fetch, which happens when
                        // playback reaches a following item or seeks back.
                        hasFetchedNext = false

                        // Resume
                        val position = checkpoint
                        // A zero checkpoint means no saved position, so playback stays where it
                        // is. It belongs to the media queued last, so it applies only once playback
                        // has moved on from the item that asked for it, not to a seek back there.
                        if (position != 0L && player.currentMediaItemIndex != fetchedNextAtIndex) {
                            // Seeks to the checkpoint of the media queued last, in milliseconds.
                            player.seekTo(position)
                        }
                    } else if (hasFinishedVideo && !hasNotifiedVideoDidFinish) {
                        // For long items fetch-next comes first (450 s before 540 s for a 600 s
                        // item), so completion fires on a later tick while hasFetchedNext stays
                        // true.
                        PlayerObservable.playerEvent = PlayerObservable.didCompleteVideoEventData()
                        hasNotifiedVideoDidFinish = true
                    } else if (!hasFinishedVideo && hasNotifiedVideoDidFinish) {
                        // Rearms completion after a seek back below the 90% mark.
                        hasNotifiedVideoDidFinish = false
                    } else {
                        // Checkpoints are published only while playing and never in the final
                        // whole second, which the next branch handles instead.
                        if (player.isPlaying && player.duration / MILLIS != player.currentPosition / MILLIS) {
                            PlayerObservable.playerEvent = PlayerObservable.checkpointEventData((player.currentPosition / MILLIS).toDouble())
                        } else if (player.duration / MILLIS == player.currentPosition / MILLIS) {
                            // Jump to next from the final second; a paused or buffering player stays
                            player.next()
                            // Clearing the flag here lets the new item's own fetch-next fire, and
                            // means the resume branch does not run for the move made by next().
                            hasFetchedNext = false
                        }
                    }
                }

            }.also { currentPositionHandler.postDelayed(currentPositionRunnable, checkpointInterval) }
        }

        // Starts the first tick at once; each tick reschedules itself in also, so the loop stops
        // only when onDestroy removes the callback.
        currentPositionHandler.postDelayed(currentPositionRunnable, 0)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Read before stop and release so the close event carries the last position.
        PlayerObservable.playerEvent = PlayerObservable.closeEventData((player.currentPosition / MILLIS).toDouble())

        player.stop()
        player.release()
        // Tick and onDestroy share the main looper, so no tick runs between release and this
        // removal, and no further tick is scheduled afterwards.
        currentPositionHandler.removeCallbacks(currentPositionRunnable)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)

        // Audio focus
        audioManager.abandonAudioFocus(this)
    }

    // Notification
    private fun displayNotification() {
        val mediaPlayerActivityIntent = Intent(this, MediaPlayerActivity::class.java)
        // Tapping the notification body opens MediaPlayerActivity.
        val contentIntent = PendingIntent.getActivity(
                this,
                REQUEST_CODE,
                mediaPlayerActivityIntent,
                CONTENT_FLAG or PendingIntent.FLAG_IMMUTABLE
        )

        val rewindAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_rew,
                REWIND_ACTION_TITLE,
                retreivePlaybackAction(ACTION_REWIND_INDEX)
        ).build()

        val playAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_play,
                PLAY_ACTION_TITLE,
                retreivePlaybackAction(ACTION_PLAY_INDEX)
        ).build()

        val pauseAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_pause,
                PAUSE_ACTION_TITLE,
                retreivePlaybackAction(ACTION_PAUSE_INDEX)
        ).build()

        val fastForwardAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_ff,
                FORWARD_ACTION_TITLE,
                retreivePlaybackAction(ACTION_FAST_FORWARD_INDEX)
        ).build()

        // Compact view indices 0 to 3 refer to the four actions in the order they are added; the
        // max priority applies before Android O, where the low channel importance applies instead.
        val notification = NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_ID
        )
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(bPlayerMedia.contentTitle)
                .setContentText(NOTIFICATION_TEXT)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .addAction(rewindAction)
                .addAction(playAction)
                .addAction(pauseAction)
                .addAction(fastForwardAction)
                .setStyle(
                        androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2, 3)
                )
                .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists reuses it, so calling this on every bind
            // adds no duplicate channel.
            val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            )

            manager.createNotificationChannel(notificationChannel)
        }

        manager.notify(NOTIFICATION_ID, notification)
        // Uses the same id as notify, so one notification both shows the controls and keeps the
        // service in the foreground.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Returns a service PendingIntent whose explicit component and action route the tap back into
     * onStartCommand; each action gets its own request code.
     */
    private fun retreivePlaybackAction(which: Int): PendingIntent? {
        val pendingIntent: PendingIntent?
        val serviceName = ComponentName(this@VideoService, VideoService::class.java)

        when (which) {
            ACTION_REWIND_INDEX -> {
                // REWIND
                val intent = Intent(ACTION_REWIND).apply { component = serviceName }
                pendingIntent = PendingIntent.getService(
                        this,
                        ACTION_REWIND_INDEX,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                )
            }

            ACTION_PLAY_INDEX -> {
                // PLAY
                val intent = Intent(ACTION_PLAY).apply { component = serviceName }
                pendingIntent = PendingIntent.getService(
                        this,
                        ACTION_PLAY_INDEX,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                )
            }

            ACTION_PAUSE_INDEX -> {
                // PAUSE
                val intent = Intent(ACTION_PAUSE).apply { component = serviceName }
                pendingIntent = PendingIntent.getService(
                        this,
                        ACTION_PAUSE_INDEX,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                )
            }

            ACTION_FAST_FORWARD_INDEX -> {
                // FAST FORWARD
                val intent = Intent(ACTION_FAST_FORWARD).apply { component = serviceName }
                pendingIntent = PendingIntent.getService(
                        this,
                        ACTION_FAST_FORWARD_INDEX,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                )
            }

            else -> {
                // Any other index yields no PendingIntent, so the action button would have none
                // attached.
                pendingIntent = null
            }
        }

        return pendingIntent
    }
}
