/*
 * Holds the settings for one playback session: the stream URL, tokens, resume checkpoint, language
 * preferences and end-of-playback behavior. The companion factories build it from three sources:
 * Flutter method-call arguments, a JSON string parsed with Gson, or an Intent extra. Being
 * Serializable lets the whole object travel inside an Intent under the "bPlayerMedia" key, which
 * fromIntent reads back.
 */
package com.dravilor.bplayer.model

import android.content.Intent
import com.dravilor.bplayer.log
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import java.io.Serializable

class BPlayerMedia(
    val contentTitle: String = "Sample Studio",
    val sessionToken: String = "",
    val url: String = "",
    val checkpoint: Double = 0.0,
    val userToken: String = "",
    var allowBackgroundPlayback: Boolean = true,
    var closeOnFinish: Boolean = false,
    var userPrefAudio: String = "pt-br",
    var userPrefSubtitle: String = "none",
    var hasNext: Boolean = false,
    val checkpointInterval: Int = 30000
) : Serializable {
    companion object {
        /**
         * Each missing argument falls back to a fixed value. The title falls back to an empty
         * string, not the constructor's "Sample Studio". Several argument keys differ from the
         * property names, for example "token" feeds userToken and "allowBackgroundPlayer" feeds
         * allowBackgroundPlayback.
         */
        fun fromMethodCall(
            call: MethodCall
        ): BPlayerMedia {
            val contentTitle = call.argument<String>("contentTitle") ?: ""
            val userToken = call.argument<String>("token") ?: ""
            val url = call.argument<String>("url") ?: ""
            val sessionToken = call.argument<String>("sessionToken") ?: ""
            val checkpoint = call.argument<Double>("checkpoint") ?: 0.0
            val allowBackgroundPlayback = call.argument<Boolean>("allowBackgroundPlayer") ?: true
            val closeOnFinish = call.argument<Boolean>("closeOnFinish") ?: false
            val userPrefAudio = call.argument<String>("user-pref-audio") ?: "pt-br"
            val userPrefSubtitle = call.argument<String>("user-pref-subtitle") ?: "none"
            val hasNext = call.argument<Boolean>("hasNExt") ?: false
            val checkpointInterval = call.argument<Int>("checkpointInterval") ?: 30000
            return BPlayerMedia(
                contentTitle = contentTitle,
                sessionToken = sessionToken,
                url = url,
                checkpoint = checkpoint,
                userToken = userToken,
                allowBackgroundPlayback = allowBackgroundPlayback,
                closeOnFinish = closeOnFinish,
                userPrefAudio = userPrefAudio,
                userPrefSubtitle = userPrefSubtitle,
                hasNext = hasNext,
                checkpointInterval = checkpointInterval
            )
        }

        /**
         * Every constructor parameter has a default, so Kotlin emits a no-argument constructor
         * that Gson can use. Fields absent from the JSON therefore keep their defaults.
         */
        fun fromJson(json: String):BPlayerMedia {
            return try{
                Gson().fromJson(json, BPlayerMedia::class.java)
            } catch (e: Exception){
                e.printStackTrace()
                BPlayerMedia()
            }
        }

        /**
         * Returns null, after logging under the given tag, when the intent itself is null or
         * carries no media extra.
         */
        fun fromIntent(tag: String, intent: Intent?): BPlayerMedia? {
            val mediaItem = intent?.getSerializableExtra("bPlayerMedia") as BPlayerMedia?
            if(mediaItem == null) {
                log(tag, "No BPlayerMedia found in intent")
                return null
            }
            return mediaItem
        }
    }
}
