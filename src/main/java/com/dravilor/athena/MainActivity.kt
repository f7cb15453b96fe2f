/*
 * Flutter host activity that cancels one fixed-id notification when it is destroyed, before the
 * normal teardown runs.
 */
package com.dravilor.athena

import io.flutter.embedding.android.FlutterActivity

import android.app.NotificationManager

class MainActivity : FlutterActivity() {

    override fun onDestroy() {
        // Any failure while looking up the service or cancelling is swallowed, so super.onDestroy
        // still runs.
        try {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(20772077)
        } catch (e: Exception) {
            // ignore
        }

        super.onDestroy()
    }
}
