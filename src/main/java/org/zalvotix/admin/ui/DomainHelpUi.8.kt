package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PlanState
import org.zalvotix.admin.app.PlanStep
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

/** Registrar of the domain: from the install facts first, else from a provider that lists it as registered. */
private fun registrarOf(c: Controller, d: String): ProviderInfo? {
    // Install facts count only when their domain matches d. If the registrar name is not in the
    // catalogue, the inventory is tried next.
    c.installer.facts?.takeIf { it.domain == d }?.registrar?.let { ProviderCatalogue.registrarNamed(it) }?.let { return it }
    // The return inside forEach leaves registrarOf, so the first provider in inventory order that
    // lists the domain as registered wins. A provider id that byId cannot resolve is skipped and
    // the search goes on.
    c.domains.inventory.forEach { (pid, list) -> if (list.any { it.name == d && it.registered }) ProviderCatalogue.byId(pid)?.let { return it } }
    return null
}

/** Lets the user pick between fully managed DNS and managing the records themselves. */
@Composable
fun PlanChoices(c: Controller, d: String, server: Server?, onPick: (String) -> Unit) {
    val plans = c.domains.plans
    val existing = plans[d]
    // This is null when no plan exists for the domain, so neither choice is outlined or marked
    // Selected.
    val chosen = existing?.mode
    val host = plans.hostName()
    TopicGroup("How should it be set up?", listOf(
        { m -> TopicBlock("Fully managed with $host", "The app keeps the records for you.", LpIcons.bolt,
            if (chosen == "managed") m.border(2.dp, Lp.cyan, RoundedCornerShape(18.dp)) else m,
            { onPick("managed") }, TopicArt.cloud, if (chosen == "managed") "Selected" else null,
            badges = listOf("Recommended" to Lp.green),
            body = "A free account at $host answers for the domain. The app writes your records there, adds the server's address and fixes them later. You change one setting, the name servers, where you bought the domain.") },
        { m -> TopicBlock("Manage it yourself", "You add the records, the app checks them.", LpIcons.notes,
            if (chosen == "self") m.border(2.dp, Lp.cyan, RoundedCornerShape(18.dp)) else m,
            { onPick("self") }, TopicArt.doc, if (chosen == "self") "Selected" else null,
            body = "You get each record with copy buttons and the registrar's menu steps. A row ticks when it resolves correctly.") },
    ))
}

/**
 * This draws one numbered step with a state icon and optional note, plus inline content while the
 * step is in progress.
 */
@Composable
private fun CheckRow(number: Int, step: PlanStep, open: Boolean, active: Boolean = step.state == PlanState.ACTIVE, content: @Composable ColumnScope.() -> Unit) {
    // Only the first row has no top gap, so the list starts flush.
    Row(Modifier.fillMaxWidth().padding(top = if (number == 1) 0.dp else 12.dp), verticalAlignment = Alignment.Top) {
        // Adding a PlanState value needs a branch here, because this when must cover every state.
        val (icon, tint) = when (step.state) {
            PlanState.DONE -> LpIcons.checkCircle to Lp.green
            PlanState.ACTIVE -> LpIcons.arrowRight to Lp.cyan
            PlanState.TODO -> LpIcons.clock to Lp.faint
        }
        Icon(icon, null, Modifier.padding(top = 2.dp).size(20.dp), tint)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("$number. ${step.title}", style = MaterialTheme.typography.bodyLarge,
                color = if (step.state == PlanState.TODO) Lp.faint else Lp.ink)
            if (step.note.isNotBlank()) Text(step.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // A DONE step never shows its content, even when a caller passes active as true.
            if (active && step.state != PlanState.DONE) { VSpace(8); content() }
        }
    }
}
