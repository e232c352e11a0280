package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.Server

@Composable
private fun conflictCardEntry(
    w: WantedRow,
    s: Server,
    scope: CoroutineScope,
    hub: DnsWantedHub,
    kept: MutableState<Set<String>>,
    err: MutableState<String>,
) {
    BodyText(w.label + " switchboard")
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            BodyText("now points to")
            Mono(w.edit.currentValue)
        }
        val typography = MaterialTheme.typography
        val bodyLarge = typography.bodyLarge
        Text(
            text = "→",
            color = Lp.blue,
            style = bodyLarge
        )
        Column(modifier = Modifier.weight(1f)) {
            BodyText("needs to be")
            Mono(w.edit.wantedValue)
        }
    }
    Row {
        GhostButton(
            label = "update it",
            onClick = {
                err.value = ""
                scope.launch {
                    // Only a Failed result writes the error; any other outcome leaves it as
                    // cleared above.
                    val result = hub.replace(s, w.fqdn, w.edit)
                    if (result is PointResult.Failed) err.value = result.message
                }
            }
        )
        val leaveModifier = Modifier
        GhostButton(
            label = "leave it",
            modifier = leaveModifier,
            onClick = {
                // Only hides the row in this card; nothing is written.
                kept.value = kept.value + (w.fqdn + w.edit.type)
            }
        )
    }
}

/** Lists found entries that differ from what is wanted and lets the user replace or leave each one. */
@Composable
fun ConflictCard(c: Controller, s: Server) {
    val hub = c.dnsWanted
    val rows = hub.rows[s.id].orEmpty()
    // Only rows that were found and differ from the wanted value count as conflicts.
    val conflicts = rows.filter { it.status == "Found" && it.state == CheckState.DIFFERENT }
    if (conflicts.isEmpty()) return
    val scope = rememberCoroutineScope()
    // Holds fqdn plus record type for each row the user chose to leave; it lives only while this
    // card stays in the composition and is never saved.
    val kept = remember { mutableStateOf(emptySet<String>()) }
    // Rows are matched on fqdn plus type, so two records of different types on one name are hidden
    // separately.
    val shown = conflicts.filter { (it.fqdn + it.edit.type) !in kept.value }
    // Once every conflict is left, the whole card disappears.
    if (shown.isEmpty()) return
    // One error line is shared by all rows, so the latest failure replaces any earlier message.
    val err = remember { mutableStateOf("") }
    LpCard(flat = true) {
        CardTitle(
            icon = LpIcons.alert,
            title = "Already set to something else",
            subtitle = "Nothing is changed until you choose"
        )
        shown.forEach { w ->
            EntryBox {
                conflictCardEntry(w, s, scope, hub, kept, err)
            }
        }
        if (err.value.isNotBlank()) {
            VSpace(8)
            NoteLine(
                text = err.value,
                color = Lp.red,
                icon = LpIcons.warn
            )
        }
        VSpace(8)
        val typography = MaterialTheme.typography
        val bodySmall = typography.bodySmall
        Text(
            text = "Replacing saves a backup first and can be undone on the domain's page.",
            color = Lp.faint,
            style = bodySmall
        )
    }
}
