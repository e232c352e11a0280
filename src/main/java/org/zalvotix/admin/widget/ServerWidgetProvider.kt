package org.zalvotix.admin.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import org.zalvotix.admin.health.Glance
import org.zalvotix.admin.platform.AdminActivity
import org.zalvotix.admin.platform.AndroidNotifier

/** The home-screen widget: each update draws the servers' states through [ServerWidgetView]. */
class ServerWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
        val items = Glance.items(AdminActivity.controller(ctx))
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, AdminActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Each row opens the app at its server, through the extra a notification's tap carries; its own request code keeps the rows' intents apart.
        manager.updateAppWidget(ids, ServerWidgetView.build(ctx, items, open) { id ->
            PendingIntent.getActivity(ctx, id.hashCode(), Intent(ctx, AdminActivity::class.java).putExtra(AndroidNotifier.TASK_EXTRA, "server:$id"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        })
    }
}
