/*
 * Hosts a script-evaluating HebeView and a native BPlayerView on one screen, showing one of them
 * or the error view at a time. HebeView callbacks start playback, queue further media, report load
 * errors or close the activity. Player callbacks answer the page through HebeViewJavascript
 * commands, including a fallback to non-HDCP media. From onCreate until onDestroy the activity
 * observes the shared PlayerObservable and forwards close and checkpoint events to the page.
 */
package br.com.dravilor.athenatv

import android.app.Application
import android.content.Intent
import android.media.MediaCodec
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.observables.IObserver
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.ui.BPlayerView
import com.google.android.exoplayer2.PlaybackException
import com.google.gson.Gson

class TvActivity : AppCompatActivity(), IObserver {

    /**
     * Each view is found on first access, so setContentView must run before any of them is
     * touched.
     */
    private val bPlayerView: BPlayerView by lazy { findViewById(R.id.bPlayerView) }
    private val errorView: View by lazy { findViewById<View>(R.id.errorView) }
    private val btnRetry: Button by lazy { findViewById<Button>(R.id.btnRetry) }
    private val hebeView: HebeView by lazy { findViewById(R.id.hebeView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        
        // The layout is set before the callbacks below resolve the lazy views; super.onCreate runs
        // only after all wiring.
        setContentView(R.layout.activity_tv_layout)

        hebeView.onClose = onHebeViewClose()
        hebeView.onLoaded = onHebeViewLoaded()
        hebeView.onReceivedError = onHebeViewReceivedError()
        hebeView.onPlayerTriggered = onPlayerTriggered()
        hebeView.onNextMediaFetched = onNextMediaFetched()

        // Restores hdcpMedia to true so the next playback starts with HDCP media again, then hands
        // the screen back to HebeView.
        bPlayerView.setOnPlayerClosed {
            bPlayerView.hdcpMedia = true
            hebeView.evaluate(HebeViewJavascript.STOP_ANDROID_PLAYER)
            bPlayerView.visibility = View.GONE
            hebeView.visibility = View.VISIBLE
        }

        bPlayerView.setOnNoHdcpMediaRequest {
            bPlayerView.hdcpMedia = false
            hebeView.evaluate(HebeViewJavascript.REQUEST_NO_HDCP_MEDIA)
        }

        bPlayerView.setOnPlayerErrorListener { playerErrorHandler(it) }
        bPlayerView.setOnStartNextMedia { hebeView.evaluate(HebeViewJavascript.FETCH_NEXT_MEDIA) }
        bPlayerView.isTvUi = true

        btnRetry.setOnClickListener {
            hideError()
            hebeView.load()
        }

        PlayerObservable.observers.add(this)
        super.onCreate(savedInstanceState)
        // Registered on the whole application, so it must be unregistered in onDestroy or it
        // outlives this activity.
        application.registerActivityLifecycleCallbacks(bPlayerView)
    }

    /**
     * Only the insufficient-output-protection crypto error is acted on; any other playback
     * exception is ignored here.
     */
    private fun playerErrorHandler(exception: PlaybackException) {
        val cause = exception.cause

        // Insufficient output protection: fall back to media without HDCP
        if (cause is MediaCodec.CryptoException && cause.errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
            bPlayerView.hdcpMedia = false
            hebeView.evaluate(HebeViewJavascript.REQUEST_NO_HDCP_MEDIA)
        }
    }

    /**
     * Priority is error view, then player, then HebeView; with none visible, the event is consumed
     * by returning true and dropped.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return when {
            errorView.visibility == View.VISIBLE -> super.dispatchKeyEvent(event)
            bPlayerView.visibility == View.VISIBLE -> bPlayerView.handleKeyEvent(event)
            hebeView.visibility == View.VISIBLE -> hebeView.dispatchKeyEvent(event)
            else -> true
        }
    }

    override fun onNewIntent(intent: Intent?) {
        bPlayerView.onNewIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onDestroy() {
        application.unregisterActivityLifecycleCallbacks(bPlayerView)
        PlayerObservable.observers.remove(this)
        super.onDestroy()
    }

    /**
     * Does nothing when no event is pending; the event is cleared after handling, so a repeated
     * notification does not resend it.
     */
    override fun onReceiveEvent() {
        PlayerObservable.playerEvent?.let {
            val model = Gson().fromJson(it.toString(), PlayerEventModel::class.java)

            when (model.name) {
                // Close and video_checkpoint both send the CHECKPOINT command with the event's
                // parameters as JSON; other names are ignored.
                PlayerEvent.close,
                PlayerEvent.video_checkpoint -> hebeView.evaluate(HebeViewJavascript.CHECKPOINT, model.parametersAsJson)
                else -> {}
            }

            PlayerObservable.playerEvent = null
        }
    }

    private fun hideError() {
        errorView.visibility = View.GONE
    }

    private fun onHebeViewClose() = { finish() }

    /**
     * Host info is registered before the view is shown; if that throws, the error is logged and
     * HebeView stays hidden.
     */
    private fun onHebeViewLoaded() = {
        runOnUiThread {
            try {
                hebeView.evaluate(HebeViewJavascript.REGISTER_HOST_APP_INFO, getSystemDetail().json)
                hebeView.visibility = View.VISIBLE
            } catch (e: Exception) {
                log(TAG, e)
            }
        }
    }

    private fun onHebeViewReceivedError() = {
        runOnUiThread {
            hebeView.visibility = View.GONE
            errorView.visibility = View.VISIBLE
        }
    }

    /**
     * The player is reset before the new media is set, so no earlier media or queue carries over.
     */
    private fun onPlayerTriggered() = { media: BPlayerMedia ->
        runOnUiThread {
            bPlayerView.reset()
            bPlayerView.setMedia(media)

            hebeView.visibility = View.GONE
            bPlayerView.visibility = View.VISIBLE
        }
    }

    /**
     * Only appends to the player's queue and leaves visibility unchanged, unlike
     * onPlayerTriggered.
     */
    private fun onNextMediaFetched() = { media: BPlayerMedia ->
        runOnUiThread {
            bPlayerView.addNextMedia(media)
        }
    }

    companion object {
        private const val TAG = "TvActivity"
    }
}
