package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen

/** Which step a move is on, counting from 1 so "Step 1 of 4" reads plainly.
 *
 *  Returns 1 when there is no move, and 5 once the move is done.
 *
 *  [handSet] counts the nameservers as set even when the registrar step is not marked done. */
fun moveStep(c: Controller, d: String, m: DnsMoveState?, handSet: Boolean = false): Int {
    val domains = c.domains
    if (m == null) return 1
    // A domain missing from moveConfirmed counts as not confirmed.
    val linked = domains.moveConfirmed[d] == true
    return when (m.phase) {
        MovePhase.DONE -> 5
        MovePhase.NEEDS_LINK -> 1
        MovePhase.REVIEW -> 2
        MovePhase.WORKING -> when {
            linked -> 3
            // While working and not yet confirmed, a linked records source means the check is
            // running (step 2); otherwise linking is still in progress.
            domains.recordsSourceLinked(d, m.hostId) -> 2
            else -> 1
        }
        // A failure shows the step it failed on: after confirmation that is the move, otherwise
        // linking.
        MovePhase.FAILED -> if (linked) 3 else 1
        MovePhase.CONFIRM_ORDER, MovePhase.NEEDS_COMPANY_PAGE -> 3
        MovePhase.SET_NAMESERVERS -> if (m.registrarDone || handSet) 4 else 3
    }
}

/** One line saying which step the move is on, or "Done". */
fun moveStepLine(c: Controller, m: DnsMoveState): String {
    val total = 4
    val n = moveStep(c, m.domain, m)
    // Only DONE gives 5, one past the total, so a finished move reads "Done" instead of "Step 5 of
    // 4".
    if (n >= total + 1) return "Done"
    val label = when (n) {
        1 -> "Link the company that keeps the records"
        2 -> "Check the records"
        3 -> "Move"
        else -> "The internet catches up"
    }
    return "Step $n of $total · $label"
}

/** One move, as a row; shows nothing when the domain has no move. */
@Composable
fun MoveRow(c: Controller, d: String) {
    val m = c.domains.moves[d] ?: return
    val toName = c.providers.displayName(m.hostId)
    val done = m.phase == MovePhase.DONE
    PageRow(
        icon = if (done) LpIcons.checkCircle else LpIcons.bothWays,
        title = if (done) "$d moved to $toName" else "Moving $d to $toName",
        subtitle = if (done) "$toName answers for it now" else moveStepLine(c, m),
        tone = when {
            done -> TileTone.GREEN
            m.phase == MovePhase.FAILED -> TileTone.AMBER
            else -> TileTone.ORANGE
        },
        tappable = true,
        onClick = remember(c, d, m) {
            { c.go(Screen.DomainMove(d, m.hostId)) }
        },
    )
}
