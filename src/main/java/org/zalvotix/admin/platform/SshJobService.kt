package org.zalvotix.admin.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.zalvotix.admin.brand.Brand

/** A foreground service that shows a notification while long SSH work runs, so the app keeps
 *  its process priority while it is in the background. It holds no state and no key. */
class SshJobService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras fall back to the brand name and "Working"; an icon of 0 means none was
        // given.
        val title = intent?.getStringExtra("title") ?: Brand.name
        val text = intent?.getStringExtra("text") ?: "Working"
        val icon = intent?.getIntExtra("icon", 0) ?: 0
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a second one, so doing this on every
        // start is harmless.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, "Long jobs", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Shown while a server is being set up"
        })
        // Tapping the notification returns to the app; FLAG_IMMUTABLE so the intent cannot be
        // rewritten by whoever holds it.
        val open = packageManager.getLaunchIntentForPackage(packageName)
        val tap = open?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(if (icon != 0) icon else android.R.drawable.stat_notify_sync)
            .setContentTitle(title).setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(0, 0, true) // indeterminate
            .setContentIntent(tap)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS).build()
        try {
            // From API 29 a foreground type is passed; below that the two-argument form is the
            // only one.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(ID, note)
        } catch (_: Exception) {
            // If the service cannot go to the foreground, it stops itself instead of throwing.
            stopSelf() // fail quietly
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY
    }

    private companion object {
        /**
         * A getter, so the id is taken from Brand on every use.
         */
        val CHANNEL: String get() = Brand.scope("lp1_jobs")
        const val ID = 7101
    }
}
