/*
 * Optional, mutable playback event fields, all defaulting to null, in a Serializable data class.
 */
package br.com.dravilor.athenatv

import java.io.Serializable

data class PlayerEventParams(
    var checkpoint: Double? = null,
    var from: Double? = null,
    var to: Double? = null,
    var audio: String? = null,
    var subtitles: String? = null
) : Serializable
