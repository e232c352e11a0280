package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.model.Server

/**
 * The per-entry body inside a [ConflictCard]: says what the domain holds now and
 * offers two choices. `Keep it` adds the entry to the kept set. `Replace it` asks
 * the hub to replace the record and shows the error it returns, if any.
 *
 * An A or AAAA row reads "this points to that"; any other record type reads
 * "this has that" instead.
 */
@Composable
fun ColumnScope.ConflictCardEntryContent(
    row: WantedRow,
    server: Server,
    scope: CoroutineScope,
    hub: DnsWantedHub,
    kept: MutableState<Set<String>>,
    err: MutableState<String>,
) {
    // Only A and AAAA rows are treated as addresses and offered the server; every other record
    // type is offered the wanted value instead.
    val isDns = row.edit.type == "A" || row.edit.type == "AAAA"
    val verb = if (isDns) "points to" else "has"
    // A blank found value reads as "another value", so the sentence never has a gap.
    Text("${row.fqdn} currently $verb ${row.found.ifBlank { "another value" }}. " +
            if (isDns) "Point it at ${server.name}?" else "Use ${row.value}?",
        style = MaterialTheme.typography.bodyMedium,
    )
    VSpace(8)
    // Keep adds the fqdn and type joined with no separator, so one name can be kept per type; a
    // repeat tap leaves the set unchanged.
    PillGrid(listOf(
        Pill("Keep it", LpIcons.check, { kept.value = kept.value + (row.fqdn + row.edit.type) }, PillStyle.OUTLINED),
        Pill("Replace it", LpIcons.refresh, {
            // A null result becomes "", so a successful replace clears any earlier error.
            scope.launch { err.value = hub.replace(server, row) ?: "" }
        }, PillStyle.FILLED),
    ))
}
