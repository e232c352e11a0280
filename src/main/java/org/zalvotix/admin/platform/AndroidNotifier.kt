/*
 * Posts Android notifications on a single channel, which is registered when the object is built.
 * There are three kinds: one-off notices, task notices that update in place, and prompts that open
 * the VPN app's allow screen. Each posting method returns silently unless the runtime notification
 * permission (Android 13 and later) is granted and notifications are enabled. Ids are string hash
 * codes, so reposting the same text or the same task key replaces the earlier notification instead
 * of adding another. Action buttons register their callback with NotifyActions under the
 * notification id. A broadcast to NotifyActionReceiver then carries that id back under
 * "lp.notice".
 */
package org.zalvotix.admin.platform

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.zalvotix.admin.app.NotifyRoute
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.VpnControl

/** Posts server-change notices to the system notification shade. */
class AndroidNotifier(private val context: Context, private val smallIcon: Int) : Notifier {

    /**
     * Used both to check whether notifications are enabled and to post them, so every notice goes
     * through the same compat layer.
     */
    private val manager = NotificationManagerCompat.from(context)

    init {
        // The channel is created before any notify call can run, because every builder below posts
        // to CHANNEL. Creating a channel whose id already exists only updates its name and
        // description and keeps any importance the user has changed.
        val channel = NotificationChannel(
            CHANNEL,
            "Server changes",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "When a server goes offline, comes back, or waits for its disk password."
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    /**
     * This is a getter, so it is read fresh on each access and follows changes the user makes in
     * settings.
     */
    override val available: Boolean
        get() = manager.areNotificationsEnabled()

    override val needs: String
        get() = "Turn them on in Android's settings"

    override val help: String
        get() = Brand.name +
            " tells you once when something changes, never again for the same thing, and never more than a few at a time. They appear while the app is open. If none show, allow notifications for " +
            Brand.name + " in Android's settings."

    override fun notify(title: String, body: String, actionLabel: String?, onAction: (() -> Unit)?) {
        // Below Android 13 there is no runtime permission, so only the enabled check on the next
        // line applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        if (!manager.areNotificationsEnabled()) return

        // A tap opens the app. When a task is pending it is carried along, so the
        // matching screen opens first.
        val task = NotifyRoute.next
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            if (task != null) putExtra(TASK_EXTRA, task)
        }
        // Identical title and body give the same id, so posting the same notice twice replaces it
        // rather than stacking. Different texts can still share a hash and overwrite each other.
        val id = (title + "\n" + body).hashCode()
        // If the package has no launch intent, tap is null and the notice is posted with no tap
        // action.
        val tap = open?.let {
            PendingIntent.getActivity(
                context,
                // A routed notification gets its own slot, so opening one does not clobber
                // the bare launcher intent every other tap uses.
                if (task != null) id else 0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
        // One button, and only when the notice is actionable; an "Open" button would
        // duplicate the tap.
        if (actionLabel != null && onAction != null && actionLabel != "Open") {
            // The broadcast below uses id as both its request code and its "lp.notice" extra, so
            // each notice's button resolves to its own stored callback.
            NotifyActions.put(id, onAction)
            builder.addAction(
                0,
                actionLabel,
                PendingIntent.getBroadcast(
                    context, id, android.content.Intent(context, NotifyActionReceiver::class.java)
                        .putExtra("lp.notice", id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        try {
            manager.notify(id, builder.build())
        } catch (_: SecurityException) {
            // Notifications were revoked after the check above.
        }
    }

    /**
     * Same checks and action handling as notify, but the id comes from key, not from the text. For
     * example, a call with ongoing true shows progress, and a later call with the same key and
     * ongoing false replaces it with the result.
     */
    override fun notifyTask(
        key: String, title: String, body: String, ongoing: Boolean,
        actionLabel: String?, onAction: (() -> Unit)?,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        if (!manager.areNotificationsEnabled()) return
        val task = NotifyRoute.next
        // Reuse one id per task so a result REPLACES the progress notice in place
        // instead of stacking a second notification beside it.
        val id = key.hashCode()
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            if (task != null) putExtra(TASK_EXTRA, task)
        }
        // Unlike notify, the request code is always the task id, even when no route is pending.
        val tap = open?.let {
            PendingIntent.getActivity(
                context, id, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            // Dismissable only once it is a result: a progress notice is ongoing so it
            // survives the shade being cleared.
            .setAutoCancel(!ongoing)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true) // a progress bar updating should not buzz every tick
        // Passing 0, 0 and true shows an indeterminate bar. A result call builds a fresh builder
        // without progress, so the bar disappears.
        if (ongoing) builder.setProgress(0, 0, true)
        if (actionLabel != null && onAction != null && actionLabel != "Open") {
            NotifyActions.put(id, onAction)
            builder.addAction(
                0, actionLabel,
                PendingIntent.getBroadcast(
                    context, id, android.content.Intent(context, NotifyActionReceiver::class.java)
                        .putExtra("lp.notice", id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        try {
            manager.notify(id, builder.build())
        } catch (_: SecurityException) {}
    }

    /**
     * Posts a plain notice with no action button and no task routing. A tap leads to the VPN app's
     * allow screen when that app can handle it.
     */
    override fun notifyAllow(title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        if (!manager.areNotificationsEnabled()) return
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // A tap goes to the VPN app's allow screen.
        val answer = Intent(VpnControl.ACTION_ALLOW).setPackage(VpnControl.VPN_PKG)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // resolveActivity returns null when no installed activity handles the allow action inside
        // VpnControl.VPN_PKG.
        val tap = if (answer.resolveActivity(context.packageManager) != null) {
            // A fixed request code keeps this PendingIntent apart from the launcher one, which
            // uses code 0.
            PendingIntent.getActivity(context, 92906313, answer, flags)
        } else {
            // VPN app not installed: open this app instead.
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.let { PendingIntent.getActivity(context, 0, it, flags) }
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
        try {
            // The id is derived from title and body, as in notify, so it can replace a notify
            // notice that has the same text.
            manager.notify((title + "\n" + body).hashCode(), builder.build())
        } catch (_: SecurityException) {}
    }

    companion object {
        /**
         * Extra key under which NotifyRoute.next travels in the launch intent.
         */
        const val TASK_EXTRA = "lp.task"
        /**
         * A getter, so Brand.scope is evaluated again on each access rather than stored.
         */
        val CHANNEL: String get() = Brand.scope("lp1_servers")
    }
}
