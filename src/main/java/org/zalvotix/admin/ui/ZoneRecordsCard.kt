package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.domains.Change
import org.zalvotix.admin.domains.ChangeKind

/**
 * The domain's records as its DNS company keeps them ([org.zalvotix.admin.app.DomainsHub.zone]): a record's row
 * opens its form and its bin previews its removal, "Add a record" opens an empty form whose Preview shows the
 * plan, and Apply sends it.
 */
@Composable
fun ZoneRecordsCard(c: Controller, domain: String) {
    val hub = c.domains
    // Nothing read and nothing failed: no DNS company here keeps the domain's records.
    if (hub.zone == null && !hub.zoneBusy && hub.zoneError.isEmpty()) return
    PageCard(LpIcons.list, "At ${hub.hostName(domain) ?: "its DNS company"}", if (hub.zoneBusy) "Reading…" else null) {
        if (hub.zoneError.isNotEmpty()) NoteLine(hub.zoneError, Lp.red)
        hub.zone?.rrsets?.forEach { s ->
            PageRow(null, "${s.name} ${s.type}", s.values.joinToString(" "), dense = true, onClick = { hub.editRecord(s) },
                trailing = { PillButton(LpIcons.trash, { hub.previewDelete(s) }, desc = "Remove ${s.name} ${s.type}") })
        }
        VSpace(8)
        val f = hub.form
        if (f == null) PillButton("Add a record", LpIcons.plus, { hub.newRecord() }, style = PillStyle.OUTLINED)
        else {
            LpField("Name", f.name, { f.name = it })
            LpField("Type", f.type, { f.type = it })
            LpField("Time to live (seconds)", f.ttl, { f.ttl = it })
            LpField("Values, one a line", f.values, { f.values = it }, singleLine = false, error = hub.formError.ifEmpty { null })
            VSpace(8)
            ButtonRow(listOf(Btn("Cancel", null, PillStyle.OUTLINED) { hub.closeForm() }, Btn("Preview", null) { hub.previewForm() }))
        }
        hub.plan?.let { p ->
            VSpace(12)
            Text(hub.planTitle, color = Lp.strong, style = MaterialTheme.typography.titleSmall)
            p.changes.forEach { Text(changeLine(it), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
            p.blockers.forEach { NoteLine(it, Lp.red, LpIcons.warn) }
            p.warnings.forEach { NoteLine(it, Lp.amber, LpIcons.warn) }
            VSpace(8)
            ButtonRow(listOf(Btn("Cancel", null, PillStyle.OUTLINED) { hub.cancelPlan() },
                Btn("Apply", null, enabled = p.canApply) { hub.apply() }.busy(hub.applyPhase == ApplyPhase.WORKING)))
        }
        if (hub.applyMessage.isNotEmpty()) NoteLine(hub.applyMessage, if (hub.applyPhase == ApplyPhase.FAILED) Lp.red else Lp.muted)
    }
}

/** One change of a plan: "Add www A 203.0.113.20", "Change www A 203.0.113.20 → 203.0.113.21", "Remove www A". */
private fun changeLine(ch: Change): String = when (ch.kind) {
    ChangeKind.ADD -> "Add ${ch.name} ${ch.type} ${ch.after!!.values.joinToString(" ")}"
    ChangeKind.CHANGE -> "Change ${ch.name} ${ch.type} ${ch.before!!.values.joinToString(" ")} → ${ch.after!!.values.joinToString(" ")}"
    ChangeKind.REMOVE -> "Remove ${ch.name} ${ch.type}"
}
