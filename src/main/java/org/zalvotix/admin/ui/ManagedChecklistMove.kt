/*
 * Renders one state of a domain's DNS record move from DnsMoveState: a waiting note, the records
 * review, an error with a retry button, or a plain note.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.provider.ProviderInfo

class ManagedChecklistMove(private val m: DnsMoveState?, private val c: Controller, private val d: String, private val info: ProviderInfo, private val hub: DomainsHub) {
    @Composable
    fun ColumnScope.Content() {

    when {
        // Null is tested first, so every later branch can read m directly; a missing state is
        // treated as still working.
        m == null || m.phase == MovePhase.WORKING ->
            NoteLine(m?.message ?: "Looking at the records…",
                Lp.cyan, LpIcons.clock)
        // A REVIEW phase whose zone is not ready yet falls through to the amber note in the last
        // branch.
        m.phase == MovePhase.REVIEW && m.zoneReady -> RecordsReview(c, d, m, info.name)
        m.phase == MovePhase.FAILED -> {
            NoteLine(m.message, Lp.red, LpIcons.warn)
            VSpace(8)
            PillButton("Try again", LpIcons.refresh,
                onClick = { hub.reviewRecords(d, info.id) },
                Modifier.fillMaxWidth(), PillStyle.TONAL)
        }

        else -> {
            // any other finished phase: its message shown as a note
            NoteLine(m.message, Lp.amber, LpIcons.infoCircle)
            }
    }
    }
}
