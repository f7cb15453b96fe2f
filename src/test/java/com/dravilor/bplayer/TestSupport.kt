package com.dravilor.bplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.observables.IObserver
import com.dravilor.bplayer.observables.PlayerObservable
import com.dravilor.bplayer.services.VideoService
import com.dravilor.bplayer.ui.BPlayerView
import com.google.android.exoplayer2.Player
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * A DASH manifest of the given length with an English subtitle, and with audio in two languages
 * when asked. Nothing here decodes audio (a track chosen for it never loads); the subtitle plays,
 * or with no track chosen the player plays on its own clock, which Robolectric advances.
 */
fun dashUrl(seconds: Int = 600, audio: Boolean = false) = serve {
    val languages = listOf("pt-br", "en").joinToString("") { lang ->
        """<AdaptationSet mimeType="audio/mp4" codecs="mp4a.40.2" lang="$lang"><Representation id="audio/$lang" bandwidth="64000">
           <BaseURL>$lang.mp4</BaseURL><SegmentBase indexRange="0-99"/></Representation></AdaptationSet>"""
    }
    when (it.requestURI.path) {
        "/manifest.mpd" -> """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT${seconds}S"><Period>
            ${if (audio) languages else ""}
            <AdaptationSet mimeType="text/vtt" lang="en"><Representation id="subtitles/en" bandwidth="100"><BaseURL>en.vtt</BaseURL></Representation></AdaptationSet>
            </Period></MPD>"""
        "/en.vtt" -> "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\nStart\n\n00:%02d:%02d.000 --> 00:%02d:%02d.000\nEnd\n"
            .format((seconds - 1) / 60, (seconds - 1) % 60, seconds / 60, seconds % 60)
        else -> null
    }
} + "/manifest.mpd"

/** Serves the handler's answers on 127.0.0.1 (404 where it gives null); returns the base URL. */
fun serve(handler: (HttpExchange) -> String?): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val body = handler(exchange)?.toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}

/**
 * Runs the main looper through the given time, 10 ms at a time and no faster than real time, so
 * that the player's own threads (loading, playback) keep up with Robolectric's clock.
 */
fun runFor(millis: Long) {
    for (step in 0 until millis / 10) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper as runFor does until the condition holds; fails after 20 s. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) runFor(10)
    assertTrue(condition())
}

/** Records each player event, as the page or Dart would get it; the only observer. */
class Events : IObserver {
    val all = mutableListOf<Map<Any, Any>>()
    val names get() = all.map { it["name"] }

    init {
        PlayerObservable.observers.clear()
        PlayerObservable.observers.add(this)
    }

    override fun onReceiveEvent() {
        PlayerObservable.playerEvent?.let { all.add(it) }
    }
}

fun startPlayer(media: BPlayerMedia): ActivityController<MediaPlayerActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity::class.java)
        .putExtra(MediaPlayerActivity.MEDIA_EXTRA, media)
    return Robolectric.buildActivity(MediaPlayerActivity::class.java, intent).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Creates and binds the service in one go, as the system does. */
fun startService(media: BPlayerMedia): Pair<VideoService, Player> {
    val intent = Intent(RuntimeEnvironment.getApplication(), VideoService::class.java).putExtra("bPlayerMedia", media)
    val service = Robolectric.buildService(VideoService::class.java, intent).get().apply { onCreate() }
    return service to (service.onBind(intent) as VideoService.VideoServiceBinder).playerInstance
}

val MediaPlayerActivity.bPlayerView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as BPlayerView

/** The listener BPlayerView gives the player: a test plays the player's part through it. */
val BPlayerView.playerListener
    get() = BPlayerView::class.java.getDeclaredField("playerListener").also { it.isAccessible = true }.get(this) as Player.Listener

/** Draws the view as it is on screen into target/screens/<name>.png. */
fun savePng(view: View, name: String) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen: target/screens/$name.png")
}
