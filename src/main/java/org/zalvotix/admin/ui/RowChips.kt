package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * The health chips on the server ROW. One source of truth for the chip's STATUS (label
 * and tint). The chip's CLICKABILITY is a separate question answered by [NeedsYou.circle].
 */
internal object RowChips {

    /**
     * Unmapped keys use the title up to " · ", or the whole title if it has none.
     */
    fun short(r: NeedRow): String = when (r.key) {
        "backup" -> "Backup failed"
        "update" -> "Updates failed"
        "down" -> "Offline"
        "login" -> "Can't sign in"
        "bsfailed" -> "Backup failed"
        "extbackup" -> "Backup failed"
        else -> r.title.substringBefore(" · ")
    }

    /** The worst-first status label + tint for one server. */
    fun status(reach: Reach, rows: List<NeedRow>, finish: Boolean): Pair<String, Color> {
        // A red tint marks a hard failure, and every other tint counts as soft.
        val hard = rows.filter { it.tint == Lp.red }
        val soft = rows.filter { it.tint != Lp.red }
        val nsoft = soft.sumOf { it.count }
        return when {
            // Branches run worst-first: unreachable beats failures, which beat pending items. Hard
            // rows with counts 2 and 1 read "3 failed".
            reach == Reach.UNREACHABLE -> "Offline" to Lp.red
            hard.size == 1 && hard.first().count == 1 -> short(hard.first()) to Lp.red
            hard.isNotEmpty() -> "${hard.sumOf { it.count }} failed" to Lp.red
            // The chip reads as setup only when every soft row is orange. Any other mix shows the
            // summed count in amber.
            nsoft > 0 && soft.all { it.tint == Lp.orange } -> "Finish setup" to Lp.orange
            nsoft > 0 -> NeedsCount.needWords(nsoft) to Lp.amber
            finish -> "Finish setup" to Lp.muted
            else -> "All good" to Lp.green
        }
    }

    /**
     * The row chips for a server: status first (clickable unless the server has no circle;
     * Finish setup opens setup), then, when wide, the orientation chips.
     */
    fun of(c: Controller, s: Server, wide: Boolean): List<ServerRowChip> {
        // A moved server shows only its tag, with no status and no action.
        c.serverMove.movedTag(s)?.let { return listOf(ServerRowChip(it, Lp.muted)) }
        val reach = c.reach[s.id] ?: Reach.UNKNOWN
        val isMember = s.paired?.isMember == true
        val anyRows = NeedsYou.rowsFor(c, s)
        // An unknown managed level does not count as unfinished setup.
        val finish = !isMember && managedLevel(c, s).let { it != null && it != ManagedLevel.FULL }
        val (label, tint) = status(reach, anyRows, finish)
        val circle = NeedsYou.circle(c, s).state
        val act: (() -> Unit)? = when {
            // Without a circle the chip is never clickable, whatever its label.
            circle == CircleState.NONE -> null
            // This must match the text status returns, whether its tint is orange or muted.
            label == "Finish setup" -> {
                { c.select(s.id); c.section = ServerSection.SETUP }
            }
            else -> { { NeedsYou.openCircle(c, s) } }
        }
        val out = arrayListOf(ServerRowChip(label, tint, act))
        if (wide) {
            if (isMember) out += ServerRowChip("Member", Lp.violet)
            else if (out.size == 1) {
                val bd = c.health.doc(s)
                if (bd != null && !bd.basic && bd.backupsAvailable && bd.backups.all { it.schedule == "off" }
                    && c.backupServers.sourceFor(s) == null)
                    out += ServerRowChip("No backups", Lp.muted) { c.openSection(s, ServerSection.BACKUPS) }
            }
        }
        return out
    }
}

/**
 * How far the app runs [s] by itself: FULL when no setup step is left, FINISH while some are;
 * null while its setup isn't known yet.
 */
internal fun managedLevel(c: Controller, s: Server): ManagedLevel? {
    val view = c.setup.view(s)
    return when {
        !view.known -> null
        view.left == 0 -> ManagedLevel.FULL
        else -> ManagedLevel.FINISH
    }
}
