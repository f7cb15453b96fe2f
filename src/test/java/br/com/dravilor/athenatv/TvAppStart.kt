package br.com.dravilor.athenatv

import com.dravilor.bplayer.savePng
import com.dravilor.bplayer.ui.BPlayerView
import com.dravilor.bplayer.waitUntil
import com.dravilor.bplayer.dashUrl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the TV app under Robolectric, on a TV-sized screen: TvActivity opens the portal, the
 * page (which the WebView here does not run) says it has loaded and starts the player, and each
 * screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val hebeView = activity.findViewById<HebeView>(R.id.hebeView)
        val page = shadowOf(hebeView).getJavascriptInterface(BPlayerHebeInterface.INTERFACE_NAME) as BPlayerHebeInterface
        println("portal: " + shadowOf(hebeView).lastLoadedUrl)
        page.loaded()
        println("page got: " + shadowOf(hebeView).lastEvaluatedJavascript)
        savePng(activity.window.decorView, "tv-portal")

        page.triggerPlayer("""{"contentTitle":"Sample Studio","url":"${dashUrl()}","checkpoint":30.0,"hasNext":true}""")
        val player = activity.findViewById<BPlayerView>(R.id.bPlayerView)
        waitUntil { player.serviceInitialized && player.player.isPlaying }
        savePng(activity.window.decorView, "tv-player")
    }
}
