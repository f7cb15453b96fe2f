/*
 * Checks the TV activity under Robolectric: a portal page in a WebView, reached through the
 * JavaScript interface the page would call, and the native player that the page starts. Each test
 * plays the page's part by calling that interface directly, then reads what the app sent back from
 * the last JavaScript evaluated in the WebView. Player and key behaviour go through the real
 * activity and its views, and tests wait on runFor and waitUntil before checking posted or
 * playback results.
 */
package br.com.dravilor.athenatv

import android.media.MediaCodec
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.widget.TextView
import androidx.core.view.isVisible
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.playerListener
import com.dravilor.bplayer.runFor
import com.dravilor.bplayer.setHdcpSecurePref
import com.dravilor.bplayer.ui.BPlayerView
import com.dravilor.bplayer.waitUntil
import com.dravilor.bplayer.dashUrl
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvActivityTest {
    /**
     * Observers are kept on PlayerObservable itself and so carry over between tests; they are
     * cleared before the activity is built.
     */
    private val controller = PlayerObservable.observers.clear().let { Robolectric.buildActivity(TvActivity::class.java).setup() }
    private val activity = controller.get()
    private val hebeView = activity.findViewById<HebeView>(R.id.hebeView)
    private val bPlayerView = activity.findViewById<BPlayerView>(R.id.bPlayerView)
    private val errorView = activity.findViewById<View>(R.id.errorView)
    /**
     * This is the bridge object the page would reach as window.Android. Tests call its methods to
     * act as the page.
     */
    private val page = shadowOf(hebeView).getJavascriptInterface("Android") as BPlayerHebeInterface
    /**
     * A getter, so every read gives the latest script rather than the one at construction; it is
     * null until anything has been evaluated, as T6 relies on.
     */
    private val script get() = shadowOf(hebeView).lastEvaluatedJavascript

    private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** The page starts the player, as its triggerPlayer call does; gives the player once it plays. */
    private fun play(json: String = """{"contentTitle":"Movie","url":"${dashUrl()}"}"""): PlayerView {
        page.triggerPlayer(json)
        waitUntil { bPlayerView.serviceInitialized && bPlayerView.player.isPlaying }
        return bPlayerView.findViewById(R.id.playerView)
    }

    @Test
    fun `T1 the portal opens, with isFireStick on Fire TV`() {
        assertEquals("https://tv.videoportal.example/?", shadowOf(hebeView).lastLoadedUrl)
        assertTrue(hebeView.isVisible)
        ShadowBuild.setModel("AFTMM")
        val fire = Robolectric.buildActivity(TvActivity::class.java).setup().get().findViewById<HebeView>(R.id.hebeView)
        assertEquals("https://tv.videoportal.example/?isFireStick=true", shadowOf(fire).lastLoadedUrl)
    }

    @Test
    fun `T2 remote keys go to the page, not while the error shows`() {
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))
        // Handled D-pad keys are forwarded as keydown events named by direction, with DPAD_UP sent
        // as 'up'. A key with no mapping, like A, is reported as unhandled.
        assertEquals("hebe.android.key_event('keydown','up')", script)
        assertFalse(key(KeyEvent.KEYCODE_A))
        errorView.visibility = View.VISIBLE
        // While the error view shows, the key is not forwarded, so the last script is still the
        // earlier 'up'.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("hebe.android.key_event('keydown','up')", script)
    }

    @Test
    fun `T3 the bridge's loaded, log and close`() {
        hebeView.visibility = View.GONE
        page.loaded()
        // runFor(0) lets posted work run before the page's visibility and the host info are
        // checked.
        runFor(0)
        assertTrue(hebeView.isVisible)
        val device = getSystemDetail()
        // The host info is one JSON string holding the device model from getSystemDetail, the
        // emulated SDK level and the app version string.
        assertEquals("""hebe.android.register_host_app_info('{"device_model":"${device.deviceModel}","os_version":"Android - SDK 35","app_version":"1.1.16-androidtv (355)"}')""", script)
        page.log("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        page.close()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `T4 triggerPlayer shows the player with the media, never playing in the background`() {
        // The checkpoint is in seconds, so 5.0 must start at or past 5000 ms. Background playback
        // is allowed here, yet pausing the activity still stops the player.
        play("""{"contentTitle":"Movie","url":"${dashUrl()}","checkpoint":5.0,"allowBackgroundPlayback":true}""")
        assertTrue(bPlayerView.isVisible)
        assertFalse(hebeView.isVisible)
        assertEquals("Movie", bPlayerView.findViewById<TextView>(R.id.media_title).text)
        assertTrue(bPlayerView.player.currentPosition >= 5000)
        controller.pause()
        assertFalse(bPlayerView.player.playWhenReady)
    }

    @Test
    fun `T5 a load error of the page, not of a part of it, shows the error view, and Retry loads the page again`() {
        // fail reports a host lookup error for a script URL, either as a main-frame load or as a
        // sub-resource, depending on the flag.
        val fail = { mainFrame: Boolean ->
            shadowOf(hebeView).webViewClient.onReceivedError(hebeView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://tv.videoportal.example/app.js")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }, object : WebResourceError() {
                override fun getErrorCode() = ERROR_HOST_LOOKUP
                override fun getDescription() = "offline"
            })
            runFor(0)
        }
        // A failing sub-resource leaves the page up; only a main-frame failure swaps in the error
        // view.
        fail(false)
        assertFalse(errorView.isVisible)
        fail(true)
        assertTrue(errorView.isVisible)
        assertFalse(hebeView.isVisible)
        // Loading another URL first makes the final check prove that Retry itself loaded the
        // portal again.
        hebeView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(errorView.isVisible)
        assertEquals("https://tv.videoportal.example/?", shadowOf(hebeView).lastLoadedUrl)
    }

    @Test
    fun `T6 checkpoint and close events reach the page, also when the app is opened again, other events do not`() {
        // A fetch-next event is not forwarded, so nothing has been evaluated yet.
        PlayerObservable.playerEvent = PlayerObservable.fetchNextEventData()
        assertEquals(null, script)
        PlayerObservable.playerEvent = PlayerObservable.checkpointEventData(42.0)
        assertEquals("""hebe.android.checkpoint('{"checkpoint":42.0}')""", script)
        // A close event reaches the page as a checkpoint carrying its position, here 43.0.
        PlayerObservable.playerEvent = PlayerObservable.closeEventData(43.0)
        assertEquals("""hebe.android.checkpoint('{"checkpoint":43.0}')""", script)
        // Once the first activity is gone, events go to the newly built activity's page view.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(TvActivity::class.java).setup().get().findViewById<HebeView>(R.id.hebeView)
        PlayerObservable.playerEvent = PlayerObservable.checkpointEventData(44.0)
        assertEquals("""hebe.android.checkpoint('{"checkpoint":44.0}')""", shadowOf(again).lastEvaluatedJavascript)
    }

    @Test
    fun `T7 closing the player stops the page's player and its fast-forward, and shows the page`() {
        play()
        bPlayerView.hdcpMedia = false
        // Starts the repeating fast-forward steps that closing must stop.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        bPlayerView.findViewById<View>(R.id.close_btn).performClick()
        assertEquals("hebe.player.core.stop_android_player()", script)
        assertTrue(hebeView.isVisible)
        assertFalse(bPlayerView.isVisible)
        assertTrue(bPlayerView.hdcpMedia)
        val closedAt = bPlayerView.player.currentPosition
        runFor(1000)
        assertEquals(closedAt, bPlayerView.player.currentPosition) // the fast-forward loop ends with the player
    }

    @Test
    fun `T8 an HDCP output error or a no-HDCP preference asks for media without HDCP`() {
        activity.setHdcpSecurePref(true)
        play()
        // Builds a DRM playback error around a crypto exception with the given code. Code 1 leaves
        // hdcpMedia unchanged, while code 4 makes the player ask the page for media without HDCP.
        val error = { code: Int -> PlaybackException("drm", MediaCodec.CryptoException(code, "crypto"), PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR) }
        bPlayerView.playerListener.onPlayerError(error(1))
        assertEquals(true, bPlayerView.hdcpMedia)
        bPlayerView.playerListener.onPlayerError(error(4))
        assertEquals("hebe.player.core.request_media_with_no_hdcp()", script)
        assertFalse(bPlayerView.hdcpMedia)

        bPlayerView.findViewById<View>(R.id.close_btn).performClick()
        // The preference is turned off before the next media, which is then expected to ask for
        // no-HDCP media.
        activity.setHdcpSecurePref(false)
        page.triggerPlayer("""{"url":"file:///missing/movie.mp4"}""")
        assertEquals("hebe.player.core.request_media_with_no_hdcp()", script)
    }

    @Test
    fun `T9 P11 at the end the player asks the page for the next media, and the page's answer plays next under its title`() {
        // hasNext lets the end of this media ask the page for the next one. The page's answer is
        // queued, so it plays at index 1 under its own title.
        page.triggerPlayer("""{"contentTitle":"Movie","url":"${dashUrl(2)}","hasNext":true,"checkpointInterval":500}""")
        waitUntil { script == "hebe.player.core.play_next_media()" }
        assertTrue(bPlayerView.isVisible)
        page.nextMediaFetched("""{"contentTitle":"Next","url":"${dashUrl()}","checkpointInterval":500}""")
        waitUntil { bPlayerView.player.currentMediaItemIndex == 1 }
        assertEquals("Next", bPlayerView.findViewById<TextView>(R.id.media_title).text)
    }

    @Test
    fun `P8 keys on the player, with the controls hidden and shown`() {
        val playerView = play()
        playerView.hideController()
        // The key works with the controls hidden and pauses the player, so from here the position
        // moves only through seeks.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(bPlayerView.player.playWhenReady)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(playerView.isControllerVisible)

        // a step each 500 ms: a held key's repeat keeps it, a second press restarts it, and the
        // step already queued still runs after another key
        val start = bPlayerView.player.currentPosition
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        runFor(300)
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 1))
        runFor(420)
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        runFor(200)
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        runFor(1000)
        // The steps are a press at 0 ms, a repeat at 300, a second press at 720 and a pause at
        // 920, checked at 1920 ms. Together they must add exactly two 10 s steps, the same size
        // that one left key on the focused time bar takes back.
        assertEquals(start + 20_000, bPlayerView.player.currentPosition)
        shadowOf(activity).setCurrentFocus(bPlayerView.findViewById<DefaultTimeBar>(R.id.exo_progress))
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(start + 10_000, bPlayerView.player.currentPosition)

        shadowOf(activity).setCurrentFocus(null)
        // With nothing focused, the first BACK only hides the controls and the second closes the
        // player view.
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(playerView.isControllerVisible)
        assertTrue(bPlayerView.isVisible)
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(bPlayerView.isVisible)
    }
}
