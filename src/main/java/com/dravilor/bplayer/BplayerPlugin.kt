/*
 * Bridges Flutter and a native video screen: Dart calls on the "bplayer" method channel open
 * MediaPlayerActivity with media built from the call's arguments. Player events posted to
 * PlayerObservable go back to Dart over the "bplayerStream" event channel. The plugin keeps the
 * current Activity from the activity-aware callbacks, and every launch needs it. It also registers
 * itself as a PlayerObservable observer so that onReceiveEvent runs when an event is posted, and
 * events reach Dart only after onListen has stored a sink.
 */
package com.dravilor.bplayer

import android.app.Activity
import android.os.Build

import com.dravilor.bplayer.model.BPlayerMedia
import com.dravilor.bplayer.observables.IObserver
import com.dravilor.bplayer.observables.PlayerObservable

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class BplayerPlugin : FlutterPlugin, ActivityAware, EventChannel.StreamHandler, MethodCallHandler, IObserver {

  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  private lateinit var activity: Activity

  private var eventSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "bplayer")
    methodChannel.setMethodCallHandler(this)

    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "bplayerStream")
    eventChannel.setStreamHandler(this)

    // This observer is removed again in onDetachedFromActivity, not on engine detach, and added
    // back when a configuration change reattaches the activity.
    PlayerObservable.observers.add(this)
  }

  /**
   * Both player calls answer with a Boolean rather than an error, so Dart learns of a failed
   * launch only from a false result.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "showVideoPlayer" -> result.success(startVideoPlayer(call))
      "playNextVideo" -> result.success(playNextVideo(call))
      else -> result.notImplemented()
    }
  }

  /**
   * Any exception becomes false, including the one thrown when activity is read before
   * onAttachedToActivity has set it.
   */
  private fun startVideoPlayer(call: MethodCall) = try {
    MediaPlayerActivity.start(activity, BPlayerMedia.fromMethodCall(call))
    true
  } catch (e: Exception) {
    false
  }

  /**
   * Works exactly as startVideoPlayer does: it launches MediaPlayerActivity again with the media
   * from this call.
   */
  private fun playNextVideo(call: MethodCall) = try {
    MediaPlayerActivity.start(activity, BPlayerMedia.fromMethodCall(call))
    true
  } catch (e: Exception) {
    false
  }

  /**
   * Clearing playerEvent after use means each posted event is forwarded at most once, and a
   * notification with no pending event sends nothing.
   */
  override fun onReceiveEvent() {
    val playerEvent = PlayerObservable.playerEvent
    if (playerEvent != null) {
      // eventSink is set only once Dart listens. An event arriving earlier is not sent.
      eventSink?.success(playerEvent)
      PlayerObservable.playerEvent = null
    }
  }

  override fun onListen(o: Any?, eventSink: EventChannel.EventSink) {
    this.eventSink = eventSink
  }
  override fun onCancel(o: Any) {}

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    PlayerObservable.observers.remove(this)
  }

  /**
   * The observer that onDetachedFromActivityForConfigChanges removed is added back here, together
   * with the new activity.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    this.onAttachedToActivity(binding)
    PlayerObservable.observers.add(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    this.onDetachedFromActivity()
  }

  companion object {
    private const val TAG = "BplayerPlugin"
  }
}
