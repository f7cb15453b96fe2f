/*
 * Collects diagnostics for the player: a capped log of playback exceptions, plus device properties
 * and display flags. toString renders all of it as pretty-printed JSON. formattedList turns the
 * properties into label/value rows, and hdcpSecure derives a flag from the HDCP level.
 * addException keeps the JSON under a fixed length by discarding the oldest exceptions.
 */
package com.dravilor.bplayer.model

import com.google.android.exoplayer2.PlaybackException
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DebugInfoModel(
    @SerializedName("exceptionList")
    val exceptionList: MutableList<ExceptionLog> = mutableListOf(),
    @SerializedName("deviceProperties")
    var deviceProperties: Map<String, String>? = null,
    @SerializedName("displayFlags")
    var displayFlags: List<String>? = null,
    @SerializedName("exceptionsRemoved")
    var exceptionsRemoved: Int = 0
    ): Serializable{
    val formattedList: List<Pair<String, String>> get() {
        // mutableMapOf keeps insertion order, so rows come out in the order set below. An absent
        // property or flag list shows as "-".
        val rows = mutableMapOf<String, String>()
        rows["Vendor"] = deviceProperties?.get("vendor") ?: "-"
        rows["Version"] = deviceProperties?.get("version") ?: "-"
        rows["Description"] = deviceProperties?.get("description") ?: "-"
        rows["Algorithms"] = deviceProperties?.get("algorithms") ?: "-"
        rows["HDCP level"] = deviceProperties?.get("hdcpLevel") ?: "-"
        rows["Max HDCP level"] = deviceProperties?.get("maxHdcpLevel") ?: "-"
        rows["Display flags"] = getDisplayFlagsLabel() ?: "-"
        return rows.map { Pair(it.key, it.value) }
    }
    private fun getDisplayFlagsLabel(): String? {
        return displayFlags?.joinToString(separator = "\n")
    }
    /**
     * True only when an HDCP level is known and does not contain "1.". For example, "2.2" gives
     * true, "1.4" gives false, and a missing level gives false.
     */
    val hdcpSecure: Boolean get() {
        return deviceProperties?.get("hdcpLevel")?.let { !it.contains("1.") } ?: false
    }
    /**
     * The size check measures toString, so changing its formatting changes how many entries
     * survive. exceptionsRemoved keeps counting across calls.
     */
    fun addException(error: PlaybackException) {
        exceptionList.add(ExceptionLog.fromException(error))
        // Drop the oldest entries until the serialized form fits the size limit
        while(toString().length > 2953) {
            exceptionList.removeFirst()
            exceptionsRemoved++
        }
    }
    override fun toString(): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(this, DebugInfoModel::class.java)
    }
}
