package org.zalvotix.admin.update

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import kotlinx.coroutines.Dispatchers

/**
 * The app's own update check while it is closed: an inexact alarm about every [UpdateWatcher.EVERY_MS]
 * wakes this receiver, which runs one [UpdateWatcher.checkNow] (that posts the notification).
 * It must be declared as a receiver in the app's manifest.
 */
class SelfUpdateWorker : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra(K_ID) ?: return
        val name = intent.getStringExtra(K_NAME) ?: return
        val version = intent.getStringExtra(K_VERSION) ?: return
        val icon = intent.getIntExtra(K_ICON, 0)
        val done = goAsync()
        Thread {
            try {
                UpdateWatcher(UpdateSpec.phone(id, name, version), AndroidUpdateHost(ctx, icon), Dispatchers.IO).checkNow()
            } catch (_: Exception) {
            } finally {
                done.finish()
            }
        }.start()
    }

    companion object {
        private const val K_ID = "id"
        private const val K_NAME = "name"
        private const val K_VERSION = "version"
        private const val K_ICON = "icon"

        /** Sets (or replaces) the repeating background check for app [id], named [name], at [version]. */
        fun schedule(ctx: Context, id: String, name: String, version: String, @DrawableRes icon: Int) {
            val app = ctx.applicationContext
            val intent = Intent(app, SelfUpdateWorker::class.java)
                .putExtra(K_ID, id).putExtra(K_NAME, name).putExtra(K_VERSION, version).putExtra(K_ICON, icon)
            val pending = PendingIntent.getBroadcast(app, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarms = app.getSystemService(AlarmManager::class.java) ?: return
            alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + UpdateWatcher.EVERY_MS,
                UpdateWatcher.EVERY_MS, pending)
        }
    }
}
