// Stand-in for Flutter's host activity, FlutterActivity, which is not served. Like the real host
// it creates the engine's messenger, registers the app's plugins (as the generated registrant
// would) and attaches them to the engine and to itself, and detaches them when it is destroyed.
// It draws no Flutter UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import com.dravilor.bplayer.BplayerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

open class FlutterActivity : Activity() {
    val binaryMessenger = BinaryMessenger()
    private val engineBinding = FlutterPlugin.FlutterPluginBinding(binaryMessenger)
    private val plugins = listOf(BplayerPlugin())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plugins.forEach {
            it.onAttachedToEngine(engineBinding)
            it.onAttachedToActivity(ActivityPluginBinding(this))
        }
    }

    override fun onDestroy() {
        plugins.forEach {
            it.onDetachedFromActivity()
            it.onDetachedFromEngine(engineBinding)
        }
        super.onDestroy()
    }
}
