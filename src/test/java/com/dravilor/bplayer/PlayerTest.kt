/*
 * Tests the player activity, its playback service and its dialogs under Robolectric. Most tests
 * start the player through startPlayer or startService, then act on the player and check its
 * position, speed and media, the notification and the events recorded. Positions are in
 * milliseconds on the player but in seconds in BPlayerMedia checkpoints and event parameters, so a
 * checkpoint of 12.0 starts at 12000 ms.
 */
package com.dravilor.bplayer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dravilor.bplayer.dialogs.SpeedSelectionDialog
import com.dravilor.bplayer.dialogs.TechDialog
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.model.DebugInfoModel
import com.dravilor.bplayer.observables.ServiceObservable
import com.dravilor.bplayer.services.VideoService
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.MimeTypes
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records the player events sent during the test; they are read below both as names and as
     * full name/parameters maps.
     */
    private val events = Events()

    /**
     * The positional "session" and "user" strings fill the token slots. The checkpoint is in
     * seconds and the interval between checkpoint events in milliseconds.
     */
    private fun media(url: String, checkpoint: Double = 0.0, interval: Int = 30000, allowBackground: Boolean = true, closeOnFinish: Boolean = false) =
        BPlayerMedia("Movie", "session", url, checkpoint, "user", allowBackground, closeOnFinish, checkpointInterval = interval)

    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView only creates its rows once measured and laid out, so this first gives it
        // an 800 by 1000 box.
        list.measure(0, 0)
        list.layout(0, 0, 800, 1000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun mediaOf(player: Player): List<String?> {
        // Waits until the current item has a local configuration before reading its uri and MIME
        // type.
        waitUntil { player.currentMediaItem?.localConfiguration != null }
        return player.currentMediaItem!!.localConfiguration!!.let { listOf(it.uri.toString(), it.mimeType) }
    }

    @Test
    fun `P1 the player takes the media from its checkpoint, DASH for mpd`() {
        val early = Robolectric.buildActivity(MediaPlayerActivity::class.java, Intent(app, MediaPlayerActivity::class.java)
            .putExtra(MediaPlayerActivity.MEDIA_EXTRA, media("file:///missing/movie.mp4"))).create().get()
        // The activity is only created, so this close comes before the service connects; it must
        // leave no observer and no bound connection behind.
        early.bPlayerView.findViewById<View>(R.id.close_btn).performClick() // before the service connects
        assertFalse(ServiceObservable.observers.contains(early.bPlayerView))
        assertEquals(listOf<Any>(), shadowOf(app).boundServiceConnections)

        val controller = startPlayer(media("file:///missing/movie.mp4", checkpoint = 12.0))
        val view = controller.get().bPlayerView
        assertTrue(view.serviceInitialized)
        assertEquals(12000, view.player.currentPosition)
        assertEquals("Movie", view.findViewById<TextView>(R.id.media_title).text)
        // A plain mp4 URL gets no MIME type, while the .mpd one below is marked as DASH.
        assertEquals(listOf("file:///missing/movie.mp4", null), mediaOf(view.player))
        view.findViewById<View>(R.id.close_btn).performClick()
        runFor(0)

        val url = dashUrl()
        assertEquals(listOf(url, MimeTypes.APPLICATION_MPD), mediaOf(startPlayer(media(url)).get().bPlayerView.player))
    }

    @Test
    fun `P2 the notification's actions act on the player`() {
        val (service, player) = startService(media("file:///missing/movie.mp4", checkpoint = 60.0))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Movie", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Rewind", "Play", "Pause", "FastForward"), notification.actions.map { it.title })
        // Replays the pending intent of the given action into the service, as a tap on that action
        // would; the indexes are 0 Rewind, 1 Play, 2 Pause and 3 FastForward.
        val press = { action: Int -> service.onStartCommand(shadowOf(notification.actions[action].actionIntent).savedIntent, 0, 1) }
        press(2)
        assertFalse(player.playWhenReady)
        press(1)
        assertTrue(player.playWhenReady)
        press(3)
        // Fast-forward and rewind each move 10 s, from 60000 to 70000 and back.
        assertEquals(70000, player.currentPosition)
        press(0)
        assertEquals(60000, player.currentPosition)

        // bound with no media, a service still shows its notification, under the default title
        Robolectric.buildService(VideoService::class.java).create().get().onBind(null)
        runFor(0)
        assertEquals("Sample Studio", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun `P3 position ticks and the service's end send progress events`() {
        val (service, player) = startService(media(dashUrl(), interval = 1000))
        val playFrom = { position: Long ->
            player.seekTo(position)
            waitUntil { player.isPlaying }
        }
        playFrom(100_000)
        runFor(1000)
        assertEquals("video_checkpoint", events.names.last())
        // The checkpoint is in seconds and is taken about a second after playing from 100 s, hence
        // the range 100 to 102.
        assertTrue((events.all.last()["parameters"] as Map<*, *>)["checkpoint"] as Double in 100.0..102.0)
        playFrom(440_000)
        runFor(1000)
        assertEquals("video_checkpoint", events.names.last())
        playFrom(545_000)
        runFor(2000)
        // Near the end, fetch_next is sent before did_complete_video.
        assertEquals(listOf("fetch_next", "did_complete_video"), events.names.takeLast(2))
        // with the next media queued, a seek back and a pause both stay on this media where they are
        service.VideoServiceBinder().addNextMediaHandler(media(dashUrl(), checkpoint = 30.0, interval = 1000))
        playFrom(100_000)
        runFor(2000)
        player.pause()
        runFor(2000)
        assertEquals(0, player.currentMediaItemIndex)
        assertTrue(player.currentPosition in 100_000..104_000)
        // Integer division drops the fraction, so 101700 ms gives 101.0, which the close event
        // must carry.
        val position = (player.currentPosition / 1000).toDouble()
        service.onDestroy()
        assertEquals(mapOf("name" to "close", "parameters" to mapOf("checkpoint" to position)), events.all.last())
    }

    @Test
    fun `P4 the speed dialog sets the chosen speed and pauses while open`() {
        val view = startPlayer(media(dashUrl())).get().bPlayerView
        waitUntil { view.player.isPlaying }
        view.findViewById<View>(R.id.btn_speed_settings).performClick()
        val dialog = ShadowDialog.getLatestDialog() as SpeedSelectionDialog
        assertFalse(view.player.playWhenReady)
        val rows = rows(dialog.findViewById(R.id.list_items))
        assertEquals(8, rows.size)
        assertEquals(listOf("Normal"), rows.filter { it.findViewById<View>(R.id.checked_icon).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.item_title).text })
        // The rows are the 8 speeds in order, with only Normal checked; row 5 is 1.5x.
        rows[5].performClick()
        assertEquals(1.5f, view.player.playbackParameters.speed)
        dialog.findViewById<View>(R.id.tech_btn).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is TechDialog)
        // Dismissing resumes playback once runFor(0) lets it run.
        dialog.dismiss()
        runFor(0)
        assertTrue(view.player.playWhenReady)
    }

    @Test
    fun `P5 P12 the tech dialog shows the debug info with the errors, and an HDCP change closes the player`() {
        // A file holding text instead of media makes the player fail with a container error.
        val junk = File.createTempFile("movie", ".mp4").apply { writeText("no media here") }
        val controller = startPlayer(media(junk.toURI().toString()))
        val view = controller.get().bPlayerView
        waitUntil { view.player.playerError != null }
        view.findViewById<View>(R.id.btn_debug_view).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TechDialog
        assertEquals(listOf("Vendor", "Version", "Description", "Algorithms", "HDCP level", "Max HDCP level", "Display flags"),
            rows(dialog.findViewById(R.id.tech_list_items)).map { it.findViewById<TextView>(R.id.item_title).text })
        val qr = (dialog.findViewById<ImageView>(R.id.imgQrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The QR code drawn by the dialog is read back to its text, which must include the error's
        // code name.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertTrue(text, text.contains("ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"))

        val hdcp = dialog.findViewById<SwitchCompat>(R.id.hdcp_switch).isChecked
        dialog.findViewById<View>(R.id.hdcp_btn).performClick()
        // The HDCP button flips the saved preference, and closing the dialog then finishes the
        // activity.
        assertEquals(!hdcp, app.getHdcpSecurePref())
        dialog.dismiss()
        assertTrue(controller.get().isFinishing)

        // the debug info keeps the newest errors within its size limit
        val info = DebugInfoModel()
        repeat(100) { info.addException(PlaybackException("error $it", null, PlaybackException.ERROR_CODE_TIMEOUT)) }
        // Every one of the 100 errors is either kept in the list or counted as removed.
        assertTrue(info.toString().length <= 2953)
        assertTrue(info.exceptionsRemoved > 0)
        assertEquals(100, info.exceptionList.size + info.exceptionsRemoved)
    }

    @Test
    fun `P9 a seek sends video_seek in seconds`() {
        val view = startPlayer(media("file:///missing/movie.mp4", checkpoint = 12.0)).get().bPlayerView
        view.player.seekTo(30_500)
        // Both ends are whole seconds: from is the 12 s checkpoint, and to drops the 500 ms of
        // 30500.
        assertEquals(mapOf("name" to "video_seek", "parameters" to mapOf("from" to 12.0, "to" to 30.0)), events.all.last())
    }

    @Test
    fun `P10 background play and audio focus`() {
        val background = startPlayer(media(dashUrl()))
        background.pause()
        // With background play allowed, pausing the activity leaves the player playing, and a
        // permanent loss of audio focus finishes the activity.
        assertTrue(background.get().bPlayerView.player.playWhenReady)
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(background.get().isFinishing)
        background.destroy()
        runFor(0)

        val foreground = startPlayer(media(dashUrl(), allowBackground = false))
        foreground.pause()
        // Without background play, pausing the activity pauses the player.
        assertFalse(foreground.get().bPlayerView.player.playWhenReady)
    }

    @Test
    fun `P11 the player closes at the end when closeOnFinish`() {
        val controller = startPlayer(media(dashUrl(2), closeOnFinish = true))
        // With closeOnFinish set, reaching the end finishes the activity.
        waitUntil { controller.get().isFinishing }
    }
}
