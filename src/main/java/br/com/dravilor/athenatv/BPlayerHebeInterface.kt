/*
 * Receives calls from page JavaScript and turns them into Kotlin callbacks: each bridged method
 * logs, parses any JSON media payload with BPlayerMedia.fromJson, and invokes the matching
 * nullable callback given at construction, so a null callback reduces the call to logging. Bridged
 * methods run on a WebView background thread, not the main thread.
 */
package br.com.dravilor.athenatv

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.dravilor.bplayer.model.BPlayerMedia

class BPlayerHebeInterface(
    private val context: Context,
    private val onClose: (() -> Unit)?,
    private val onLoaded: (() -> Unit)?,
    private val onPlayerTriggered: ((BPlayerMedia) -> Unit)?,
    private val onNextMediaFetched: ((BPlayerMedia) -> Unit)?
) {

    companion object {
        /**
         * Global name the page calls through, e.g. Android.close().
         */
        const val INTERFACE_NAME = "Android"
        private const val TAG = "BPlayerHebeInterface"
    }

    @JavascriptInterface
    fun triggerPlayer(data: String) {
        log(TAG, "triggerPlayer")
        // Player-triggered media always disables background playback and closes on finish,
        // whatever the JSON said.
        val media = BPlayerMedia.fromJson(data).apply {
            this.allowBackgroundPlayback = false
            this.closeOnFinish = true
        }
        log(TAG, media)
        onPlayerTriggered?.invoke(media)
    }

    /**
     * The page's answer to FETCH_NEXT_MEDIA: the media to queue after the current one.
     */
    @JavascriptInterface
    fun nextMediaFetched(data: String) {
        log(TAG, "nextMediaFetched")
        onNextMediaFetched?.invoke(BPlayerMedia.fromJson(data))
    }

    @JavascriptInterface
    fun loaded() {
        log(TAG, "loaded")
        onLoaded?.invoke()
    }

    @JavascriptInterface
    fun close() {
        log(TAG, "close")
        onClose?.invoke()
    }

    @JavascriptInterface
    fun log(msg: String) {
        log(TAG, msg)
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
