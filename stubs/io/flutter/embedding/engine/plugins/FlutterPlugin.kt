// Stand-in for the Flutter embedding's FlutterPlugin (io.flutter.embedding.engine.plugins), which
// is not served: only the members the bplayer plugin uses.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
