/*
 * Tests the "bplayer" method channel and the "bplayerStream" event channel that MainActivity
 * exposes, calling them as Dart would. It checks the answers, the BPlayerMedia extra put on the
 * player intent, and which PlayerObservable events reach a listener.
 */
package com.dravilor.athena

import android.app.Notification
import android.app.NotificationManager
import com.dravilor.bplayer.BplayerPlugin
import com.dravilor.bplayer.MediaPlayerActivity
import com.dravilor.bplayer.bPlayerView
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.runFor
import com.dravilor.bplayer.waitUntil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared observers are cleared first so that earlier tests' hosts do not receive this test's
     * events.
     */
    private val host = PlayerObservable.observers.clear().let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val media = mapOf("contentTitle" to "Movie", "url" to "file:///missing/movie.mp4", "checkpoint" to 12.0,
        "token" to "user", "sessionToken" to "session", "closeOnFinish" to true, "hasNExt" to true)

    /** Calls a method on the "bplayer" channel as Dart does; gives its answer. */
    private fun call(method: String, arguments: Any?, messenger: BinaryMessenger = host.get().binaryMessenger): Any? {
        // Stays null unless the channel answers before invokeMethod returns, so the helper relies
        // on a synchronous reply.
        var answer: Any? = null
        messenger.invokeMethod("bplayer", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }

    /**
     * Each call takes the next recorded intent off the shadow, so it is used once per start.
     */
    private fun startedMedia() = shadowOf(host.get()).nextStartedActivity.getSerializableExtra(MediaPlayerActivity.MEDIA_EXTRA) as BPlayerMedia

    @Test
    fun `F1 F4 the platform version, and other methods are not implemented`() {
        assertEquals("Android 15", call("getPlatformVersion", null))
        assertEquals("not implemented", call("pause", null))
    }

    @Test
    fun `F2 showVideoPlayer opens the player with the media from its arguments`() {
        assertEquals(true, call("showVideoPlayer", media))
        val started = startedMedia()
        assertEquals(listOf("Movie", "file:///missing/movie.mp4", 12.0, "user", "session", true, true, true),
            with(started) { listOf(contentTitle, url, checkpoint, userToken, sessionToken, closeOnFinish, allowBackgroundPlayback, hasNext) })

        // A checkpoint given as a string is rejected with false.
        assertEquals(false, call("showVideoPlayer", media + ("checkpoint" to "12")))
        // This messenger has the plugin attached to an engine but never to an activity, and it
        // answers false.
        val detached = BinaryMessenger().also { BplayerPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(it)) }
        assertEquals(false, call("showVideoPlayer", media, detached))
    }

    @Test
    fun `F3 playNextVideo hands the next media to the running player`() {
        call("showVideoPlayer", media)
        val player = Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup()
        runFor(0)
        // The next media reaches the player as a new intent, after which its timeline holds two
        // windows: the first media and the next.
        assertEquals(true, call("playNextVideo", media + ("url" to "file:///missing/next.mp4")))
        player.newIntent(shadowOf(host.get()).nextStartedActivity)
        val timeline = player.get().bPlayerView.player
        waitUntil { timeline.currentTimeline.windowCount == 2 }
    }

    @Test
    fun `F5 each player event reaches the stream once, from when Dart listens and across a configuration change`() {
        // Sent before anyone listens, so it must not be delivered later.
        PlayerObservable.playerEvent = PlayerObservable.checkpointEventData(4.0)
        val received = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { received.add(event) }
        }
        host.get().binaryMessenger.listen("bplayerStream", null, sink)
        PlayerObservable.playerEvent = PlayerObservable.checkpointEventData(5.0)
        // The event set just before and this send together reach the sink only once.
        PlayerObservable.sendEvent()
        assertEquals(listOf(PlayerObservable.checkpointEventData(5.0)), received)

        host.destroy()
        val messenger = BinaryMessenger()
        // A fresh plugin on a new messenger, attached and then detached and reattached for a
        // configuration change, must still forward events to the same sink.
        BplayerPlugin().apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
            onAttachedToActivity(ActivityPluginBinding(host.get()))
            messenger.listen("bplayerStream", null, sink)
            onDetachedFromActivityForConfigChanges()
            onReattachedToActivityForConfigChanges(ActivityPluginBinding(host.get()))
        }
        PlayerObservable.playerEvent = PlayerObservable.checkpointEventData(6.0)
        assertEquals(PlayerObservable.checkpointEventData(6.0), received.last())
    }

    @Test
    fun `F6 destroying the host cancels its notification`() {
        val notifications = host.get().getSystemService(NotificationManager::class.java)
        // The host cancels this notification id when destroyed, leaving none.
        notifications.notify(20772077, Notification())
        host.destroy()
        assertEquals(0, shadowOf(notifications).size())
    }
}
