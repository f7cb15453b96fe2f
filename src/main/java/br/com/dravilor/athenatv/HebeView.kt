/*
 * A WebView that loads a fixed page, flagged for Fire TV devices, and links it to the host app
 * both ways. Page JavaScript calls host code through a BPlayerHebeInterface registered under
 * INTERFACE_NAME, whose lambdas forward to this view's event properties. The host calls page
 * functions through evaluate, which dispatchKeyEvent also uses to pass remote keys to the page.
 * Main-frame load errors reach onReceivedError only while the view is visible.
 */
package br.com.dravilor.athenatv

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import br.com.dravilor.athenatv.BPlayerHebeInterface.Companion.INTERFACE_NAME
import com.dravilor.bplayer.model.BPlayerMedia

class HebeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : WebView(context, attrs, defStyle, defStyleRes) {

    companion object {
        private const val TAG = "HebeView"
        private const val URL = "https://tv.videoportal.example/?"
        private const val IS_FIRE_DEVICE = "isFireStick=true"
    }

    // events
    var onReceivedError: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onPlayerTriggered: ((BPlayerMedia) -> Unit)? = null
    var onNextMediaFetched: ((BPlayerMedia) -> Unit)? = null
    var onLoaded: (() -> Unit)? = null

    init {
        isClickable = false
        isVerticalScrollBarEnabled  = false
        isHorizontalScrollBarEnabled  = false
        load()
        // Consumes move gestures so the page can't be dragged; other touch actions fall through.
        setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE
        }

        settings.apply {
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            domStorageEnabled = true
        }

        webViewClient = OnReceivedErrorWebViewClient {
            if (visibility == View.VISIBLE) onReceivedError?.invoke()
        }

        // Lambdas read the properties at call time, so handlers assigned after construction still
        // fire.
        addJavascriptInterface(
            BPlayerHebeInterface(
                context = context,
                onClose = { onClose?.invoke() },
                onLoaded = { onLoaded?.invoke() },
                onPlayerTriggered = { onPlayerTriggered?.invoke(it) },
                onNextMediaFetched = { onNextMediaFetched?.invoke(it) }
            ), INTERFACE_NAME
        )
    }

    fun load() {
        if (context?.isFireTVDevice() == true) {
            loadUrl("$URL$IS_FIRE_DEVICE")
        } else {
            loadUrl(URL)
        }
    }

    /**
     * Each param becomes a single-quoted string argument, e.g. KEY_EVENT with keydown and up gives
     * hebe.android.key_event('keydown','up'); no params gives label().
     */
    fun evaluate(function: HebeViewJavascript, vararg params: Any) {
        val builder = StringBuilder()
        builder.append(function.label)
        builder.append("(")
        if (params.isNotEmpty()) {
            builder.append("'")
            builder.append(params.joinToString("','"))
            builder.append("'")
        }
        builder.append(")")
        val script = builder.toString()
        log(TAG, script)
        evaluateJavascript(script) {
            log(TAG, it)
        }
    }

    // region overrides

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only down and up actions are forwarded; others return false to the default path.
        val eventType: String = when (event?.action) {
            KeyEvent.ACTION_DOWN -> "keydown"
            KeyEvent.ACTION_UP -> "keyup"
            else -> return false
        }
        // Unmapped keys return false, so the system handles them.
        val key: String = when (event!!.keyCode) {
            KeyEvent.KEYCODE_BACK -> "back"
            KeyEvent.KEYCODE_DPAD_UP -> "up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "down"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
            KeyEvent.KEYCODE_DPAD_LEFT -> "left"
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_ENTER -> "ok"
            else -> return false
        }

        evaluate(HebeViewJavascript.KEY_EVENT, eventType, key)

        // Mapped keys skip super, so they reach the page only through the JavaScript call.
        return true
    }
}
