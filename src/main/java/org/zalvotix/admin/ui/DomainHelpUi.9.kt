package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.PlanState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderCatalogue

/** Shows the checklist for the domain's chosen mode. Whenever the domain or the
 *  mode changes, the plan is applied again and the domains are refreshed. */
@Composable
fun DomainChecklistCard(c: Controller, d: String, server: Server?) {
    val plans = c.domains.plans
    // With no plan for this domain the card renders nothing and the effect below never starts.
    val plan = plans.get(d) ?: return
    // Keyed on domain and mode only, so a change of server alone does not reapply the plan.
    LaunchedEffect(d, plan.mode) {
        plans.choose(d, plan.mode, server)
        c.domains.refresh()
    }

    if (plan.mode == "managed") {
        ManagedChecklist(c, d)
    } else {
        SelfChecklist(c, d, server)
    }
}

@Composable
private fun ManagedChecklist(controller: Controller, domain: String) {
    val domains = controller.domains
    val plans = domains.plans
    // Without a managed provider in the catalogue nothing is shown.
    val managed = ProviderCatalogue.managed ?: return
    // The rows below index steps 0 to 4, so this must return at least five steps.
    val steps = plans.managedSteps(domain)
    val move = domains.moves.get(domain)
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val registrar = registrarOf(controller, domain)
    val connected = plans.connected()
    val allDone = steps.all { it.state == PlanState.DONE }

    LpCard(accent = !allDone) {
        val icon = if (steps.all { it.state == PlanState.DONE }) LpIcons.CheckCircle else LpIcons.List
        val doneCount = steps.count { it.state == PlanState.DONE }
        CardTitle(icon, "Fully managed with ${managed.name}", "$doneCount of ${steps.size} done \u00b7 $domain")
        VSpace(12)
        CheckRow(1, steps[0], false) {}
        CheckRow(2, steps[1], false, !connected) {}

        // Progress of the provider move, shown while step 2 is still open.
        if (connected && steps[1].state != PlanState.DONE && move != null &&
            move.phase in setOf(MovePhase.WORKING, MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK) &&
            steps[0].state == PlanState.DONE
        ) {
            VSpace(8)
            // WORKING shows cyan with a clock; the other listed phases show amber with a warning.
            NoteLine(
                move.message,
                if (move.phase == MovePhase.WORKING) Lp.Cyan else Lp.Amber,
                if (move.phase == MovePhase.WORKING) LpIcons.Clock else LpIcons.Warn,
            )
            if (move.phase == MovePhase.FAILED) {
                VSpace(8)
                PillButton(
                    "Try again",
                    LpIcons.Refresh,
                    { domains.createManagedZone(domain, managed.id) },
                    Modifier.fillMaxWidth(),
                    PillStyle.TONAL,
                )
            }
            move.link?.let { link ->
                VSpace(8)
                ActionChip("Open ${managed.name}", LpIcons.External) { controller.openUrl(link, true) }
            }
        }

        CheckRow(3, steps[2], false) {}
        CheckRow(4, steps[3], false) {}
        // The last flag turns true only once step 4 is done.
        CheckRow(5, steps[4], true, steps[3].state == PlanState.DONE) {}

        if (steps.all { it.state == PlanState.DONE }) {
            VSpace(12)
            NoteLine("${managed.name} now answers for $domain.", Lp.Green, LpIcons.CheckCircle)
        }
    }
}
