package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.Screen

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Day and month of [ms] in UTC, e.g. "4 Mar". */
fun moveDate(ms: Long): String {
    // Days since the epoch to a civil date, counted in 400-year eras starting in March.
    val days = Math.floorDiv(ms, 86_400_000L) + 719468
    // Day within a 400-year era, 0..146096; floorDiv keeps times before the epoch correct.
    val doe = days - Math.floorDiv(days, 146097L) * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // Months counted from March as 0, so 5 months span 153 days.
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    // Example: ms = 0 gives doy 306, mp 10, d 1, m 1, so "1 Jan".
    val m = if (mp < 10) mp + 3 else mp - 9
    return "$d ${MONTHS[(m - 1).toInt()]}"
}

private fun toneColor(t: MoveTone): Color = when (t) {
    MoveTone.GREEN -> Lp.green
    MoveTone.AMBER -> Lp.amber
    MoveTone.RED   -> Lp.red
    MoveTone.GREY  -> Lp.muted
}

/** Move a server: pick where to, confirm, then follow the running move. */
@Composable
fun MoveScreen(c: Controller, serverId: String) {
    val hub = c.serverMove
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) { c.screen = Screen.Home; return }
    val aid = serverId

    // Newest matching move wins. A finished move shows only while celebrating or when picked via
    // shownDone; otherwise the picker appears.
    val move = hub.moves.lastOrNull {
        it.aId == aid && (
            it.state == "running" || it.state == "failed" ||
            (it.state == "done" && (hub.celebrate || hub.shownDone == it.id))
        )
    }
    // Keyed on the move id, so resume runs once per move rather than on every recomposition.
    LaunchedEffect(move?.id) { if (move?.state == "running") hub.resume(move.id) }

    Column(Modifier.fillMaxSize()) {
        Page {
            val name = move?.name ?: server.name
            when {
                move != null -> {
                    // Going back clears shownDone so the finished move isn't picked again on
                    // return.
                    Header(
                        if (move.state == "done") "Moved $name" else "Moving $name",
                        if (move.state == "done") "Old server kept until ${moveDate(move.keptUntil)}"
                        else "You can close the app · it carries on",
                        onBack = { hub.shownDone = null; c.goBack() },
                        use = LpIcons.bothWays,
                    )
                    MovingPage(this, c, server, move)
                }
                hub.ready -> {
                    Header("Ready to move", hub.targetLine(), onBack = { hub.ready = false }, use = LpIcons.bothWays)
                    ReadyPage(this, c, server)
                }
                else -> {
                    val sub = "${server.name}" + (server.host.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
                    Header("Move this server", sub, onBack = { c.goBack() }, use = LpIcons.bothWays)
                    WherePage(this, c, server)
                }
            }
        }
    }

    // Drawn after the Column so the sheet sits above the page.
    if (hub.celebrate && move?.state == "done") {
        MovedSheet(c, move)
    }
}

/** Let a long name wrap after `_ - . /` by putting a zero-width space after each of them. */
fun breakable(name: String): String {
    val sb = StringBuilder()
    for (ch in name) {
        sb.append(ch)
        if (ch == '_' || ch == '-' || ch == '.' || ch == '/') sb.append('\u200B')
    }
    return sb.toString()
}
