package org.zalvotix.admin.widget

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.Dot
import org.zalvotix.admin.health.Glance
import org.zalvotix.admin.health.GlanceItem
import org.zalvotix.admin.shared.R

/**
 * The home screen widget: a summary line, one row per server up to
 * [MAX_ROWS], and an overflow line for the rest.
 */
object ServerWidgetView {

    /** Rows shown before the rest are folded into the overflow line. */
    const val MAX_ROWS = 7

    /**
     * Opaque ARGB colours with alpha FF. toInt keeps the bit pattern, so these come out as
     * negative Ints, which is what setTextColor expects.
     */
    fun colour(d: Dot): Int = when (d) {
        Dot.OK -> 0xFF35D99A.toInt()
        Dot.WARN -> 0xFFFFC145.toInt()
        Dot.DOWN -> 0xFFFF6B6B.toInt()
        Dot.WAITING -> 0xFFA78BFA.toInt()
        Dot.UNKNOWN -> 0xFF6F7C9B.toInt()
    }

    fun build(
        ctx: Context, items: List<GlanceItem>, openApp: PendingIntent?,
        openServer: (serverId: String) -> PendingIntent?,
    ): RemoteViews {
        val r = RemoteViews(ctx.packageName, R.layout.lp_widget)
        r.setTextViewText(R.id.lp_summary, Glance.summary(items))
        r.setContentDescription(R.id.lp_summary, "${Brand.name} servers: ${Glance.summary(items)}")
        if (openApp != null) r.setOnClickPendingIntent(R.id.lp_root, openApp)

        // The rows are rebuilt as a whole each time.
        r.removeAllViews(R.id.lp_rows)
        for (item in items.take(MAX_ROWS)) {
            val row = RemoteViews(ctx.packageName, R.layout.lp_widget_row)
            row.setTextViewText(R.id.lp_name, item.name)
            // The word is empty when OK: the dot already says it.
            row.setTextViewText(R.id.lp_word, if (item.dot == Dot.OK) "" else item.word)
            // The dot's colour is set per row.
            row.setTextColor(R.id.lp_dot, colour(item.dot))
            // The spoken description keeps the word even for OK, where the visible word is blank,
            // so screen readers still hear the state.
            row.setContentDescription(R.id.lp_row, "${item.name}: ${item.word}")
            // When no intent is returned, the row gets no click handler of its own.
            openServer(item.id)?.let { row.setOnClickPendingIntent(R.id.lp_row, it) }
            r.addView(R.id.lp_rows, row)
        }
        // This has to run before the empty check below, or its GONE branch would hide the hint
        // again. For example, 10 servers show 7 rows and "+ 3 more in the app".
        if (items.size > MAX_ROWS) {
            r.setViewVisibility(R.id.lp_more, android.view.View.VISIBLE)
            r.setTextViewText(R.id.lp_more, "+ ${items.size - MAX_ROWS} more in the app")
        } else r.setViewVisibility(R.id.lp_more, android.view.View.GONE)
        // With no servers, the overflow line becomes a hint.
        if (items.isEmpty()) {
            r.setViewVisibility(R.id.lp_more, android.view.View.VISIBLE)
            r.setTextViewText(R.id.lp_more, "Add a server in the app")
        }
        return r
    }
}
