package org.zalvotix.admin.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/** Handles a notification's action: looks up the callback registered in
 *  [NotifyActions] under the notice id the intent carries, cancels the
 *  notice and runs the callback on its own thread. Without a registered
 *  callback it opens the app instead. */
class NotifyActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0. It then finds a callback only if one was registered under 0,
        // and otherwise opens the app.
        val id = intent.getIntExtra(NotifyActions.EXTRA, 0)
        // take removes the entry, so a repeated delivery for the same id opens the app instead of
        // running the callback twice.
        val action = NotifyActions.take(id)
        NotificationManagerCompat.from(context).cancel(id)
        if (action != null) {
            // Runs off the receiver's thread. runCatching swallows a throwing callback so it
            // cannot crash the process.
            Thread { runCatching { action() } }.start()
            return
        }
        // No callback registered: open the app.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
        if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
