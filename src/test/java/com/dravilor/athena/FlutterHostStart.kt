/*
 * Drives the host as Dart would, through its binary messenger. Each player activity is started by
 * hand from the intent the host tried to start. The test then clicks through the player's buttons
 * and dialogs, saving a screenshot at each step.
 */
package com.dravilor.athena

import android.app.Dialog
import android.view.View
import com.dravilor.bplayer.MediaPlayerActivity
import com.dravilor.bplayer.R
import com.dravilor.bplayer.bPlayerView
import com.dravilor.bplayer.runFor
import com.dravilor.bplayer.savePng
import com.dravilor.bplayer.waitUntil
import com.dravilor.bplayer.dashUrl
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start of the Flutter host under Robolectric: MainActivity registers the bplayer plugin, and
 * Dart's part (calls on the "bplayer" channel) opens the player with a media, then another one with
 * several languages. The player and its dialogs are saved under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
class FlutterHostStart {
    /**
     * Built and set up when the test instance is made, so the plugin is registered before any
     * channel call.
     */
    private val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun showVideoPlayer(arguments: Map<String, Any>): MediaPlayerActivity {
        host.binaryMessenger.invokeMethod("bplayer", "showVideoPlayer", arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = println("showVideoPlayer answered $result")
            override fun notImplemented() = println("showVideoPlayer is not implemented")
        })
        // The method call only records a started intent; building MediaPlayerActivity from that
        // intent is what actually runs the player.
        return Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun saveDialog(name: String) {
        // Gives the dialog 100 ms before its window is drawn to a file.
        runFor(100)
        savePng((ShadowDialog.getLatestDialog() as Dialog).window!!.decorView, name)
    }

    @Test
    fun start() {
        // Listening on the stream first means player events from here on are printed.
        host.binaryMessenger.listen("bplayerStream", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
        })
        val player = showVideoPlayer(mapOf("contentTitle" to "Sample Studio", "url" to dashUrl(), "checkpoint" to 30.0,
            "token" to "user-token", "sessionToken" to "session-token"))
        val view = player.bPlayerView
        waitUntil { view.player.isPlaying }
        savePng(player.window.decorView, "player")
        view.findViewById<View>(R.id.btn_speed_settings).performClick()
        saveDialog("speed-dialog")
        // The tech button sits on the speed dialog, which is still the latest one. After the click
        // the tech dialog is latest, and that is the one dismissed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tech_btn).performClick()
        saveDialog("tech-dialog")
        ShadowDialog.getLatestDialog().dismiss()
        view.findViewById<View>(R.id.close_btn).performClick()
        // Lets the close finish before the second player is started.
        runFor(0)

        val languages = showVideoPlayer(mapOf("contentTitle" to "Languages", "url" to dashUrl(audio = true))).bPlayerView
        val button = languages.findViewById<View>(R.id.btn_language_settings)
        // The button may not be visible at once, so the test polls until it shows before clicking.
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        saveDialog("language-dialog")
    }
}
