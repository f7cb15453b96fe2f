/*
 * Tests the DRM license request and VideoService's choice of media source. requestLicense serves a
 * local license endpoint that records three request headers. It builds the session manager through
 * CustomDrmSessionManagerProvider, takes that manager's private MediaDrmCallback by reflection and
 * sends one key request straight to it. The call returns the license bytes and the recorded
 * headers. The second test starts the service for an .mpd URL and an .mp4 URL and reaches through
 * private fields to check which source type each got.
 */
package com.dravilor.bplayer.drm

import android.util.Base64
import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.serve
import com.dravilor.bplayer.startService
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import licensing.LicenseException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrmTest {
    /**
     * getDeclaredField sees only a class's own fields, so this walks up the superclasses to the
     * first one that declares the name; if none does, first throws NoSuchElementException.
     */
    private fun field(owner: Any, name: String): Any =
        generateSequence<Class<*>>(owner.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == name } }
            .getDeclaredField(name).also { it.isAccessible = true }.get(owner)

    /** Sends a license request as the DRM session does, through the provider built as VideoService builds it. */
    private fun requestLicense(answer: String): Pair<ByteArray, Map<String, String>> {
        val headers = mutableMapOf<String, String>()
        val url = serve { exchange ->
            listOf("Authorization", "Session-Token", "User-Agent").forEach { headers[it] = exchange.requestHeaders.getFirst(it) }
            // Every request, whatever its path, gets the same body.
            answer
        } + "/license"
        // These three values are what the first test expects back as the Authorization,
        // Session-Token and User-Agent headers.
        val dataSource = CustomDrmHttpDataSource.Factory().setUserAgent("BPExoPlayer").setAuthToken("user-token").setSessionToken("session-token")
        val manager = CustomDrmSessionManagerProvider(null, null, dataSource, url).get(MediaItem.fromUri("https://cdn.example/movie.mpd"))
        // The callback is a private field of the session manager, so it is read by reflection.
        val callback = field(manager, "callback") as MediaDrmCallback
        // executeKeyRequest runs on the test thread, and the server has filled headers before the
        // answer comes back.
        return callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(byteArrayOf(8), url)) to headers
    }

    @Test
    fun `P13 a license request carries both tokens and gives the decoded license`() {
        // The license goes in the JSON answer as base64, and the request should return the decoded
        // bytes.
        val license = Base64.encodeToString("license-bytes".toByteArray(), Base64.DEFAULT)
        val (bytes, headers) = requestLicense("""{"license":"$license","message":null}""")
        assertArrayEquals("license-bytes".toByteArray(), bytes)
        // The auth token arrives in Authorization exactly as given, with no scheme prefix.
        assertEquals(mapOf("Authorization" to "user-token", "Session-Token" to "session-token", "User-Agent" to "BPExoPlayer"), headers)

        // An answer with a message and a license that is not base64 must throw, with a
        // LicenseException cause carrying the server's message.
        val error = assertThrows(MediaDrmCallbackException::class.java) { requestLicense("""{"license":"*not base64*","message":"Too many devices"}""") }
        assertTrue(error.cause is LicenseException)
        assertEquals("Too many devices", error.cause!!.message)
    }

    @Test
    fun `P1 P13 VideoService builds DASH with this DRM provider for mpd, progressive otherwise`() {
        val sources = listOf("https://cdn.example/movie.mpd?token=1", "https://cdn.example/movie.mp4").map { url ->
            val (service, _) = startService(BPlayerMedia(url = url))
            // The service's source is a ConcatenatingMediaSource, and its first child holds the
            // built source in a private "mediaSource" field.
            field((field(service, "mediaSource") as ConcatenatingMediaSource).getMediaSource(0), "mediaSource")
        }
        // The "?token=1" query still counts as .mpd: the DASH source gets a
        // DefaultDrmSessionManager.
        assertTrue(field(sources[0] as DashMediaSource, "drmSessionManager") is DefaultDrmSessionManager)
        assertTrue(sources[1] is ProgressiveMediaSource)
    }
}
