/*
 * Embeds a video player in a ConstraintLayout whose ExoPlayer, track selector and queue handler
 * come from a bound VideoService rather than being built here. setMedia stores the media, wires up
 * the controls and binds the service; onServiceConnected then attaches the player and replays its
 * current state into playerListener. The listener drives the UI: READY shows the controls, ENDED
 * moves to the next item or closes, and the first track change feeds TracksManager and the
 * language button. Key events from the host go through handleKeyEvent into D-pad and media-key
 * handling. finish() tears a session down, and start() sets up the next one.
 */
package com.dravilor.bplayer.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.graphics.Color
import android.media.MediaDrm
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import com.dravilor.bplayer.R
import com.dravilor.bplayer.TracksManager
import com.dravilor.bplayer.dialogs.LanguageSelectionDialog
import com.dravilor.bplayer.dialogs.SpeedSelectionDialog
import com.dravilor.bplayer.dialogs.TechDialog
import com.dravilor.bplayer.getDeviceHdcpSecureSetted
import com.dravilor.bplayer.getHdcpSecurePref
import com.dravilor.bplayer.log
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.model.DebugInfoModel
import com.dravilor.bplayer.observables.IObserver
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.observables.ServiceObservable
import com.dravilor.bplayer.services.VideoService
import com.dravilor.bplayer.setDeviceHdcpSecureSetted
import com.dravilor.bplayer.setHdcpSecurePref
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlin.math.roundToInt

class BPlayerView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes), IObserver, Application.ActivityLifecycleCallbacks {
    // Labels passed to log for listener and service callbacks and for the four playback states.
    companion object {
        private const val ON_SERVICE_CONNECTED = "onServiceConnected"
        private const val ON_SERVICE_DISCONNECTED = "onServiceDisconnected"
        private const val ON_PLAYBACK_STATE_CHANGED = "onPlaybackStateChanged"
        private const val ON_POSITION_DISCONTINUITY = "onPositionDiscontinuity"
        private const val ON_PLAYER_ERROR = "onPlayerError"
        private const val ON_TRACKS_CHANGED = "onTracksChanged"
        private const val IDLE = "IDLE"
        private const val BUFFERING = "BUFFERING"
        private const val READY = "READY"
        private const val ENDED = "ENDED"
        private const val TAG = "BPlayerView"
    }

    // Set only in onServiceConnected; any use before the service connects throws, because it is
    // lateinit.
    lateinit var player: ExoPlayer
    // True between onServiceConnected and onServiceDisconnected; the lifecycle callbacks touch
    // player only while it is true.
    var serviceInitialized = false
    private lateinit var serviceIntent: Intent
    // Queue handler supplied by the service; addNextMedia calls it, so it needs a connected
    // service.
    private lateinit var addNextMediaSource: (BPlayerMedia) -> Unit
    private lateinit var playerView: PlayerView
    private lateinit var trackSelector: DefaultTrackSelector

    private var tracksManager: TracksManager? = null
    private var bPlayerMedia: BPlayerMedia? = null
    // Guards the one-time TracksManager.init per session; reset to false in finish and read by
    // onActivityResumed.
    private var mediaTracksLoaded = false
    // Divisor that turns positions in milliseconds into whole seconds for seek events.
    private val kMillis = 1000L
    private var titleView: TextView? = null
    private var progressView: CircularProgressIndicator? = null
    private var btnTechDialog: AppCompatImageView? = null
    private var btnLanguageSettings: AppCompatImageView? = null
    private var btnSpeedSettings: AppCompatImageView? = null
    private var dynamicOverlay: View? = null
    private var dynamicControls: View? = null
    // Read by setupViews, so it must be set before setMedia to get the TV layout.
    var isTvUi = false
    // Together with the device and preference HDCP checks in setMedia, decides whether
    // onNoHdcpMediaRequest fires.
    var hdcpMedia: Boolean = true
    // Starts false and is posted from TracksManager's callback; the language button's visibility
    // observes it, and the dialog opens only while it is true.
    private val showLanguageButton: MutableLiveData<Boolean> = MutableLiveData(false)

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the flag is cleared; the player and handler references stay assigned.
            log(TAG, ON_SERVICE_DISCONNECTED)
            serviceInitialized = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            log(TAG, ON_SERVICE_CONNECTED)
            // A binder of any other type is ignored, and serviceInitialized stays false.
            if (service is VideoService.VideoServiceBinder) {
                player = service.playerInstance
                playerView.player = player
                addNextMediaSource = service.addNextMediaHandler
                trackSelector = service.trackSelector
                // A listener is added on every connection. The service prepares the player before
                // the view connects, so the state and tracks it already has are handed on too.
                player.addListener(playerListener)
                playerListener.onPlaybackStateChanged(player.playbackState)
                if (!player.currentTracks.isEmpty) playerListener.onTracksChanged(player.currentTracks)
                serviceInitialized = true
            }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            // The title comes from bPlayerMedia, the media last given to setMedia or addNextMedia,
            // not from mediaItem.
            setMediaTitle()
            playerView.showController()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The when expression both picks the state label for the log and, for READY, runs the
            // UI side effects; unknown states log null.
            log(
                TAG,
                ON_PLAYBACK_STATE_CHANGED,
                when (playbackState) {
                    Player.STATE_IDLE -> IDLE
                    Player.STATE_BUFFERING -> BUFFERING
                    // READY hides the spinner, shows the speed button, hides the tech-dialog
                    // button, shows the controller and re-enters immersive mode.
                    Player.STATE_READY -> {
                        progressView?.hide()
                        btnSpeedSettings?.isVisible = true
                        btnTechDialog?.isVisible = false
                        playerView.showController()
                        hideSystemUI()
                        READY
                    }

                    Player.STATE_ENDED -> ENDED
                    else -> null
                }
            )
            when (playbackState) {
                // When playback ends, hasNext is checked before closeOnFinish, so a media with
                // both plays the next item; with neither, nothing happens.
                Player.STATE_ENDED -> {
                    when {
                        bPlayerMedia?.hasNext == true -> {
                            onStartNextMedia()
                        }

                        bPlayerMedia?.closeOnFinish == true -> {
                            // Teardown runs before the close callback, so the callback sees a
                            // released player and an unbound service.
                            finish()
                            onPlayerClosed()
                        }
                    }
                }
            }
            super.onPlaybackStateChanged(playbackState)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            log(TAG, ON_POSITION_DISCONTINUITY)
            super.onPositionDiscontinuity(oldPosition, newPosition, reason)
            // Only user seeks are published; other discontinuities such as item transitions are
            // only logged.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // Positions are divided as Longs before the Double conversion, so 12750 ms becomes
                // 12.0, not 12.75.
                PlayerObservable.playerEvent =
                    PlayerObservable.videoSeekEventData(
                        (oldPosition.positionMs / kMillis).toDouble(),
                        (newPosition.contentPositionMs / kMillis).toDouble()
                    )
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            log(TAG, ON_TRACKS_CHANGED, mediaTracksLoaded)
            super.onTracksChanged(tracks)
            // onTracksChanged fires repeatedly during playback. The flag is set before init so
            // tracks are handed to TracksManager once per session; finish() clears it for the next
            // media.
            if (!mediaTracksLoaded) {
                mediaTracksLoaded = true
                // The callback reports whether alternative tracks exist; postValue lets it be
                // called from any thread, and the observer in setupViews shows or hides the
                // language button.
                tracksManager?.init(trackSelector, bPlayerMedia) { available ->
                    showLanguageButton.postValue(available)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            log(TAG, ON_PLAYER_ERROR)
            // The error is recorded for TechDialog before the external listener runs, so the
            // record exists even if the listener closes the player.
            debugInfoModel.addException(error)
            onPlayerErrorListener?.invoke(error)
            super.onPlayerError(error)
        }
    }

    // Set through setOnNoHdcpMediaRequest and invoked only from setMedia.
    private var onNoHdcpMediaRequest: (() -> Unit)? = null
    // Default close action presses back on the host activity; setOnPlayerClosed replaces it.
    private var onPlayerClosed: () -> Unit = {
        getActivity()?.onBackPressed()
    }

    // Default next action advances the player's own queue; used at ENDED with hasNext and by the
    // Next button.
    private var onStartNextMedia: () -> Unit = {
        player.next()
    }

    // Holds device DRM properties, display flags and player exceptions for TechDialog; start()
    // clears its exception list.
    private val debugInfoModel = DebugInfoModel()

    init {
        // start() runs before inflation, so TracksManager, the observer registration and
        // keep-screen-on are in place before any media is set.
        start()
        LayoutInflater.from(context).inflate(R.layout.layout_bplayer_view, this, true)
        // The close button tears the session down and then runs the close callback, the same order
        // as BACK and ENDED.
        findViewById<AppCompatImageView>(R.id.close_btn).setOnClickListener {
            finish()
            onPlayerClosed()
        }
        // Any exception from the DRM or display probe is caught and ignored, so construction goes
        // on with whatever debug info was gathered.
        try {
            getDrmInfo()
            getDisplayInfo()
        } catch (ex: Exception) {
        }
    }

    // Walks the ContextWrapper chain to the first AppCompatActivity, for example through a
    // ContextThemeWrapper; with an Application context the chain ends at a non-wrapper base, and
    // null is returned.
    private fun getActivity(): AppCompatActivity? {
        var context = context
        while (context is ContextWrapper) {
            if (context is AppCompatActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    private fun getDrmInfo() {
        // Opens a Widevine MediaDrm session only to read string properties, then releases it.
        val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
        val properties = mutableMapOf<String, String>()
        // Four standard MediaDrm properties plus the two HDCP level keys are read into the map for
        // DebugInfoModel.
        for (property in listOf(
            MediaDrm.PROPERTY_VENDOR,
            MediaDrm.PROPERTY_VERSION,
            MediaDrm.PROPERTY_DESCRIPTION,
            MediaDrm.PROPERTY_ALGORITHMS,
            "hdcpLevel",
            "maxHdcpLevel"
        )) {
            properties[property] =
                mediaDrm.getPropertyString(property)
        }
        mediaDrm.release()
        debugInfoModel.deviceProperties = properties
        // The device HDCP result is written to preferences once per device; the "setted" flag
        // keeps later runs from overwriting a value the user changed through TechDialog.
        context?.let { ctx ->
            if (!ctx.getDeviceHdcpSecureSetted()) {
                ctx.setHdcpSecurePref(debugInfoModel.hdcpSecure)
                ctx.setDeviceHdcpSecureSetted(true)
            }
        }
    }

    private fun getDisplayInfo() {
        debugInfoModel.displayFlags = collectFlags()
    }

    // Returns null when there is no host activity or display, and otherwise the names of the set
    // flag bits.
    private fun collectFlags(): List<String>? {

        return getActivity()?.windowManager?.defaultDisplay?.let { display ->
            val mSupportedFlags = SparseArray<String>()
            val flags = display.flags
            // Reflection collects every public FLAG_ constant on the Display class, keyed by its
            // int value; duplicate values keep the last name put.
            display.javaClass.fields.forEach { field ->
                if (field.name.startsWith("FLAG_")) {
                    try {
                        mSupportedFlags.put(field.getInt(null), field.name)
                    } catch (ex: IllegalAccessException) {
                    }
                }
            }
            activeFlags(mSupportedFlags, flags)
        }
    }

    // For each known flag value, a nonzero bitwise AND with the display flags marks it active;
    // with flags 3 and known values 1, 2 and 4, the result holds the names for 1 and 2.
    private fun activeFlags(
        flagNames: SparseArray<String>,
        bitfield: Int
    ): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until flagNames.size()) {
            val value = flagNames.keyAt(i)
            if (bitfield and value > 0) {
                result.add(flagNames[bitfield and value])
            }
        }
        return result.toList()
    }

    // bPlayerMedia is set before setupViews so the title and Next button reflect it; binding is
    // asynchronous, so player is not usable when this returns.
    fun setMedia(media: BPlayerMedia) {
        bPlayerMedia = media
        setupViews()
        serviceIntent = Intent(context, VideoService::class.java)
        // The media goes to VideoService as an intent extra; BIND_AUTO_CREATE creates the service
        // if it is not running.
        serviceIntent.putExtra("bPlayerMedia", bPlayerMedia)
        getActivity()?.bindService(serviceIntent, connection, AppCompatActivity.BIND_AUTO_CREATE)
        // The request fires only when the device is not HDCP secure, the stored preference is
        // false and hdcpMedia is true.
        if (!debugInfoModel.hdcpSecure) {
            if (!context.getHdcpSecurePref() && hdcpMedia) {
                onNoHdcpMediaRequest?.invoke()
            }
        }
    }

    // Replaces bPlayerMedia at once and queues the media in the service; it requires a connected
    // service, because addNextMediaSource is lateinit.
    fun addNextMedia(media: BPlayerMedia) {
        bPlayerMedia = media
        addNextMediaSource(media)
    }

    fun setOnPlayerClosed(function: () -> Unit) {
        this.onPlayerClosed = function
    }

    private var onPlayerErrorListener: ((PlaybackException) -> Unit)? = null

    fun setOnPlayerErrorListener(function: (PlaybackException) -> Unit) {
        onPlayerErrorListener = function
    }

    fun setOnStartNextMedia(function: () -> Unit) {
        this.onStartNextMedia = function
    }

    fun setOnNoHdcpMediaRequest(function: () -> Unit) {
        this.onNoHdcpMediaRequest = function
    }

    // Tears down only if a media was set, then re-registers through start() for a new setMedia.
    fun reset() {
        if (bPlayerMedia != null) {
            finish()
        }
        start()
    }

    // Creates a fresh TracksManager, registers for ServiceObservable events, keeps the screen on
    // and clears recorded exceptions.
    private fun start() {
        tracksManager = TracksManager(context)
        ServiceObservable.observers.add(this)
        getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        debugInfoModel.exceptionList.clear()
    }

    // Steps run in order inside one try, so an exception at any step skips the rest, including
    // clearing mediaTracksLoaded.
    private fun finish() {
        try {
            // Drops any pending fast-forward or rewind step so none runs on a released player.
            loopHandler.removeCallbacksAndMessages(null)
            // stop() precedes release(); the player cannot be used after release. Before the
            // service connects there is no player yet, and the rest of the teardown still runs.
            if (::player.isInitialized) {
                player.stop()
                player.release()
            }
            // The controls return to their pre-READY state: spinner shown and the settings buttons
            // gone.
            progressView?.show()
            btnSpeedSettings?.isGone = true
            btnLanguageSettings?.isGone = true
            btnTechDialog?.isGone = true
            playerView.hideController()
            getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ServiceObservable.observers.remove(this)
            // The connection is unbound and the service is also stopped, so it ends even if it was
            // started.
            getActivity()?.unbindService(connection)
            getActivity()?.stopService(serviceIntent)
            mediaTracksLoaded = false
        } catch (e: Exception) {
        }
    }

    // Immersive fullscreen hides the status and navigation bars and lays content out behind them;
    // called at READY and on resume once tracks were loaded.
    private fun hideSystemUI() {
        getActivity()?.window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun setupViews() {
        playerView = findViewById<PlayerView>(R.id.playerView).apply {
            setShowPreviousButton(false)
            setShowNextButton(false)
            // The overlay shares the controller's visibility, so it appears and hides with the
            // controls.
            setControllerVisibilityListener { visibility ->
                dynamicOverlay?.visibility = visibility
            }
            subtitleView?.apply {
                // Captions are yellow with no background or window color, a black drop shadow and
                // the app font.
                setStyle(
                    CaptionStyleCompat(
                        Color.YELLOW,
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                        Color.BLACK,
                        ResourcesCompat.getFont(context, R.font.montserrat)
                    )
                )
                // 32 dp padding on each side; at a density of 2.0 this is 64 px.
                setPadding(32.dpToPx, 32.dpToPx, 32.dpToPx, 32.dpToPx)
            }
            // The controller hides after 3 s; onKeyDown sets this to 0 and onKeyUp restores it.
            setControllerShowTimeoutMs(3000)
        }


        (findViewById<DefaultTimeBar>(R.id.exo_progress)).apply {
            // Each D-pad step on the time bar moves 10 s.
            setKeyTimeIncrement(10000L)
        }

        dynamicOverlay = findViewById(R.id.dynamic_overlay)

        btnTechDialog = findViewById<AppCompatImageView>(R.id.btn_debug_view).apply {
            setOnClickListener {
                showTechDialog()
            }
        }

        btnLanguageSettings = findViewById<AppCompatImageView>(R.id.btn_language_settings).apply {
            setOnClickListener {
                showLanguageSelectionDialog()
            }
            // The observer follows the activity lifecycle; with no activity, the button keeps its
            // layout visibility.
            getActivity()?.let { activity ->
                showLanguageButton.observe(activity) { available ->
                    visibility = if (available == true) View.VISIBLE else View.GONE
                }
            }
        }

        btnSpeedSettings = findViewById<AppCompatImageView>(R.id.btn_speed_settings).apply {
            setOnClickListener {
                // Playback pauses while the speed dialog is open and resumes on dismiss; a chosen
                // speed is applied at once.
                player.pause()
                SpeedSelectionDialog(this@BPlayerView.context, player.playbackParameters.speed).apply {
                    setOnSpeedChangeListener { selectedSpeed ->
                        player.setPlaybackSpeed(selectedSpeed)
                    }
                    setOnDismissListener { player.play() }
                    setOnTechDialogListener { showTechDialog() }
                    show()
                }
            }
        }

        titleView = findViewById<AppCompatTextView>(R.id.media_title)
        setMediaTitle()
        progressView = findViewById(R.id.progress)

        // Next button visibility is fixed from hasNext when the views are set up.
        findViewById<Button>(R.id.btnNextMedia).apply {
            isVisible = bPlayerMedia?.hasNext == true
            setOnClickListener { onStartNextMedia() }
        }

        // TV layout shows the top and bottom overlays, makes the control row 96 dp tall and pins
        // its bottom to the progress bar's bottom with an 8 dp margin.
        if (isTvUi) {
            findViewById<View>(R.id.tvTopOverlay).isVisible = true
            findViewById<View>(R.id.tvBottomOverlay).isVisible = true

            findViewById<View>(R.id.controlButtons).let { controls ->
                val params = controls.layoutParams
                params.height = 96.dpToPx
                controls.layoutParams = params
            }

            findViewById<ConstraintLayout>(R.id.controlsContainer).let { layout ->
                ConstraintSet().apply {
                    clone(layout)
                    connect(
                        R.id.controlButtons,
                        ConstraintSet.BOTTOM,
                        R.id.exo_progress,
                        ConstraintSet.BOTTOM,
                        8.dpToPx
                    )
                    // A bias of 1 pushes the control row to the bottom of its constrained space.
                    setVerticalBias(R.id.controlButtons, 1f)
                    applyTo(layout)
                }
            }
        } else {
            // Outside TV mode, only the root overlay gets a translucent black background.
            findViewById<View>(R.id.rootOverlay).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.black_80))
            }
        }
    }

    internal fun showTechDialog() {
        TechDialog(context, debugInfoModel).apply {
            // Changing HDCP preferences in the dialog tears down the session and runs the close
            // callback.
            setOnHdcpPrefsChangedListener {
                finish()
                onPlayerClosed()
            }
            show()
        }
    }

    private fun setMediaTitle() {
        titleView?.text = bPlayerMedia?.contentTitle
    }

    private fun showLanguageSelectionDialog() {
        // Does nothing until TracksManager has reported alternative tracks; it also needs a
        // connected player.
        if (showLanguageButton.value == true) {
            tracksManager?.let { manager ->
                player.pause()
                LanguageSelectionDialog(context, manager).apply {
                    // On dismiss, playback resumes and the chosen audio and subtitle languages are
                    // published; a missing selection is sent as an empty string.
                    setOnDismissListener {
                        player.play()
                        val audioLang = tracksManager?.selectedAudioLang ?: ""
                        val subLang = tracksManager?.selectedSubtitleLang ?: ""
                        PlayerObservable.playerEvent =
                            PlayerObservable.languageSelectionEventData(
                                audioLang,
                                subLang
                            )
                    }
                    show()
                }
            }
        }
    }

    // A ServiceObservable event closes the host activity directly.
    override fun onReceiveEvent() {
        getActivity()?.finish()
    }

    // Lets the host forward key events: down and up go to this view's handlers, and any other
    // action goes to dispatchKeyEvent.
    fun handleKeyEvent(event: KeyEvent?): Boolean {
        return when (event?.action) {
            KeyEvent.ACTION_DOWN -> onKeyDown(event.keyCode, event)
            KeyEvent.ACTION_UP -> onKeyUp(event.keyCode, event)
            else -> dispatchKeyEvent(event)
        }
    }

    // Handler() binds to the looper of the thread that first uses it, normally the main thread;
    // finish creates it if no seek loop has run.
    private val loopHandler: Handler by lazy { Handler() }
    // Delay in milliseconds between repeated seek steps.
    private val loopSpeed: Long = 500
    private var isFastFowardEnabled = false
    private var isRewindEnabled = false

    // Fast-forward repeats seekForward every 500 ms until the flag is cleared. Clearing it stops
    // re-posting, but a runnable already queued still runs once. A new press replaces the queued
    // step rather than adding a loop, and finish() drops it.
    private val fowardRunnable by lazy {
        Runnable {
            kotlin.run {
                player.seekForward()
                loopFoward()
            }
        }
    }

    // Mirror of the forward loop: seekBack every 500 ms while isRewindEnabled stays true.
    private val rewindRunnable by lazy {
        Runnable {
            kotlin.run {
                player.seekBack()
                loopRewind()
            }
        }
    }

    private fun loopFoward() {
        if (isFastFowardEnabled) {
            loopHandler.removeCallbacks(fowardRunnable)
            loopHandler.postDelayed(fowardRunnable, loopSpeed)
        }
    }

    private fun loopRewind() {
        if (isRewindEnabled) {
            loopHandler.removeCallbacks(rewindRunnable)
            loopHandler.postDelayed(rewindRunnable, loopSpeed)
        }
    }

    // Restores the 3 s auto-hide that the matching key down turned off.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView.setControllerShowTimeoutMs(3000)
        return super.onKeyUp(keyCode, event)
    }

    // A timeout of 0 keeps the controller shown while the key is down; clearing both seek flags
    // means any key press stops a running loop unless that key turns it back on.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView.setControllerShowTimeoutMs(0)
        isFastFowardEnabled = false
        isRewindEnabled = false
        // With the controller hidden, media keys act directly, BACK closes the player and any
        // other key only shows the controller; every key is consumed.
        return if (!playerView.isControllerVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> player.play()
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    onPlayerClosed()
                }
                else -> playerView.showController()
            }
            true
        } else {
            when {
                // When the time bar has focus, every key is consumed: UP moves focus to
                // play/pause, DOWN hides the controls, LEFT and RIGHT seek, and CENTER toggles
                // playback.
                getActivity()?.currentFocus is DefaultTimeBar -> {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            findViewById<View>(R.id.play_pause_container)?.requestFocus()
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> playerView.hideController()
                        KeyEvent.KEYCODE_DPAD_LEFT -> player.seekBack()
                        KeyEvent.KEYCODE_DPAD_RIGHT -> player.seekForward()
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            if (player.isPlaying) {
                                player.pause()
                            } else {
                                player.play()
                            }
                        }
                    }
                    true
                }

                // Outside the time bar, CENTER clicks whichever view has focus.
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER -> {
                    getActivity()?.currentFocus?.performClick()
                    true
                }

                // With the controller showing, BACK only hides it; a second BACK then closes the
                // player.
                keyCode == KeyEvent.KEYCODE_BACK -> {
                    playerView.hideController()
                    true
                }

                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                    true
                }

                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    player.play()
                    true
                }

                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    player.pause()
                    true
                }

                // A held key's repeats keep the running loop going instead of restarting it.
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    isFastFowardEnabled = true
                    if ((event?.repeatCount ?: 0) == 0) loopFoward()
                    true
                }

                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    isRewindEnabled = true
                    if ((event?.repeatCount ?: 0) == 0) loopRewind()
                    true
                }

                // Audio track and captions keys open the language dialog, which stays closed until
                // tracks are known.
                keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK || keyCode == KeyEvent.KEYCODE_CAPTIONS -> {
                    showLanguageSelectionDialog()
                    true
                }

                else -> {
                    // Unhandled keys go to the default View handling, which decides whether they
                    // are consumed.
                    super.onKeyDown(keyCode, event)
                }
            }
        }
    }

    // An intent without a readable media is ignored; otherwise the media is queued as the next
    // item.
    fun onNewIntent(intent: Intent?) {
        BPlayerMedia.fromIntent(TAG, intent)?.let { addNextMedia(it) }
    }

    // After resume, the player is attached to the view again; immersive mode returns only if
    // tracks were loaded, because READY did that the first time.
    override fun onActivityResumed(activity: Activity) {
        if (serviceInitialized) {
            playerView.player = player
            if (mediaTracksLoaded) {
                hideSystemUI()
            }
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (serviceInitialized) {
            // Playback pauses only when background playback is explicitly false; a null media
            // leaves it playing.
            if (bPlayerMedia?.allowBackgroundPlayback == false) {
                player.pause()
            }
            // The player is detached from the view while paused and attached again in
            // onActivityResumed.
            playerView.player = null
        }
        // Keep-screen-on is cleared even before the service connects.
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Destroying the activity tears down the session the same way as closing.
    override fun onActivityDestroyed(activity: Activity) {
        finish()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    // Converts dp to pixels with the system display metrics and rounds to the nearest pixel; 96 dp
    // at a density of 2.75 gives 264 px.
    private inline val Number.dpToPx: Int
        get() = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics
        ).roundToInt()
}
