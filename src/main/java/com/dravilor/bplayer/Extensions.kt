/*
 * Provides a debug logger and accessors for two HDCP flags kept in one private SharedPreferences
 * file.
 */
package com.dravilor.bplayer

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Logs under the fixed tag "bplayer", so log("View", 1, null) writes "View: [1, null]".
 */
fun log(tag: String, vararg obj: Any?) = Log.d("bplayer", "$tag: ${obj.contentToString()}")

fun Context.getBplayerPrefs(): SharedPreferences = getSharedPreferences("BPLAYER_DEVICE_OPT", Context.MODE_PRIVATE)

fun Context.getHdcpSecurePref() = getBplayerPrefs().getBoolean("hdcp_secure_pref", true)

/**
 * apply() updates the in-memory value at once and writes it to disk in the background.
 */
fun Context.setHdcpSecurePref(value: Boolean) = getBplayerPrefs().edit().putBoolean("hdcp_secure_pref", value).apply()

fun Context.getDeviceHdcpSecureSetted() = getBplayerPrefs().getBoolean("device_hdcp_secure_setted", false)

fun Context.setDeviceHdcpSecureSetted(value: Boolean) = getBplayerPrefs().edit().putBoolean("device_hdcp_secure_setted", value).apply()
