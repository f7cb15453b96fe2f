/*
 * Page JavaScript functions the host invokes through HebeView.evaluate; each label is the dotted
 * path written before the argument list.
 */
package br.com.dravilor.athenatv

enum class HebeViewJavascript(val label: String) {
    STOP_ANDROID_PLAYER("hebe.player.core.stop_android_player"),
    REQUEST_NO_HDCP_MEDIA("hebe.player.core.request_media_with_no_hdcp"),
    CHECKPOINT("hebe.android.checkpoint"),
    KEY_EVENT("hebe.android.key_event"),
    REGISTER_HOST_APP_INFO("hebe.android.register_host_app_info"),
    FETCH_NEXT_MEDIA("hebe.player.core.play_next_media")
}
