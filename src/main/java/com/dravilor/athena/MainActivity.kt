package com.dravilor.athena

import activity.HostActivity

import android.app.NotificationManager

class MainActivity : HostActivity() {

    override fun onDestroy() {
        // Failures are caught here so an exception cannot skip super.onDestroy.
        try {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(20772077)
        } catch (e: Exception) {
            // ignore
        }

        super.onDestroy()
    }
}
