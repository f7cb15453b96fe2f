/*
 * Reduces a PlaybackException to its cause's message (null without a cause) and its error code
 * name, in serializable form for DebugInfoModel.
 */
package com.dravilor.bplayer.model

import com.google.android.exoplayer2.PlaybackException
import java.io.Serializable

data class ExceptionLog(
    val cause: String?,
    val errorCodeName: String
): Serializable {
    companion object {
        fun fromException(ex: PlaybackException): ExceptionLog {
            return ExceptionLog(ex.cause?.message, ex.errorCodeName)
        }
    }
}
