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
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * A silent A-law WAV of the given length. No decoder takes it here, so the player plays it on its
 * own clock, which Robolectric advances.
 */
fun wavUrl(seconds: Int): String {
    val size = seconds * 1000
    val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(6).putShort(1).putInt(1000).putInt(1000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(size)
    return File.createTempFile("media", ".wav").apply { deleteOnExit() }.also { it.writeBytes(wav.array()) }.toURI().toString()
}

/** A DASH manifest with two audio languages and a subtitle; its segments are missing. */
val DASH_MANIFEST = """
    <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT600S">
      <Period>
        <AdaptationSet mimeType="audio/mp4" codecs="mp4a.40.2" lang="pt-br">
          <Representation id="audio/pt-br" bandwidth="64000"><BaseURL>pt.mp4</BaseURL><SegmentBase indexRange="0-99"/></Representation>
        </AdaptationSet>
        <AdaptationSet mimeType="audio/mp4" codecs="mp4a.40.2" lang="en">
          <Representation id="audio/en" bandwidth="64000"><BaseURL>en.mp4</BaseURL><SegmentBase indexRange="0-99"/></Representation>
        </AdaptationSet>
        <AdaptationSet mimeType="text/vtt" lang="en">
          <Representation id="subtitles/en" bandwidth="100"><BaseURL>en.vtt</BaseURL></Representation>
        </AdaptationSet>
      </Period>
    </MPD>
""".trimIndent()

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

fun dashUrl() = serve { if (it.requestURI.path == "/manifest.mpd") DASH_MANIFEST else null } + "/manifest.mpd"

/** Runs the main looper through the given time while the player's own threads work. */
fun runFor(millis: Long) {
    for (step in 0 until millis / 100) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper, 100 ms at a time, until the condition holds; fails after 20 s of real time. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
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
