/*
 * Top-level helpers: logcat logging under one shared tag, Fire TV detection, and a DeviceInfo
 * built from Build fields.
 */
package br.com.dravilor.athenatv

import android.content.Context
import android.os.Build
import android.util.Log
import java.lang.reflect.Field

fun log(tag: String, msg: Any?) {
    Log.d("athenatv", "$tag: $msg")
}

/**
 * True when the model starts with AFT or the Fire TV feature is declared; any exception gives
 * false.
 */
fun Context.isFireTVDevice(): Boolean {
    return try {
        (Build.MODEL.startsWith("AFT") || packageManager.hasSystemFeature("amazon.hardware.fire_tv"))
    } catch (e: Exception) {
        false
    }
}

fun getSystemDetail() : DeviceInfo {
    return DeviceInfo(
        deviceModel = "${Build.BRAND} - ${Build.DEVICE} - ${Build.MODEL}",
        osVersion = getAndroidVersion(),
        appVersion = "1.1.16-androidtv (355)"
    )
}

/**
 * Finds the VERSION_CODES constant equal to SDK_INT by reflection and appends its value, e.g. SDK
 * 30 yields Android - SDK 30; static fields ignore the Any() receiver.
 */
fun getAndroidVersion() : String {
    val builder = StringBuilder()

    builder.append("Android - SDK ")

    val fields: Array<Field> = Build.VERSION_CODES::class.java.fields

    for (field in fields) {
        var fieldValue = -1

        try {
            fieldValue = field.getInt(Any())
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        if (fieldValue == Build.VERSION.SDK_INT) {
            builder.append(fieldValue)
        }
    }

    return builder.toString()
}
