// Stand-in for Flutter's EventChannel, which is not served: only the members the bplayer plugin
// uses. Listeners reach the handler through BinaryMessenger.listen.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}
