/*
 * Device description sent as JSON; the SerializedName keys give snake_case output such as
 * device_model instead of deviceModel.
 */
package br.com.dravilor.athenatv

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeviceInfo(
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("app_version") val appVersion: String
) : Serializable {
    val json: String
        get() = Gson().toJson(this)
}
