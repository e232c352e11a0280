package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Card listing the DNS records the admin adds by hand, each with its status.
 * Re-checks every minute until every row is in place; "Check now" checks at once.
 */
@Composable
fun ManualRecordsCard(c: Controller, s: Server) {
    val hub = c.dnsWanted
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val rows = hub.rows[s.id]

    // Re-checks every minute until every row reads "Done". The map is read inside
    // the loop so each pass sees the latest statuses; check failures are swallowed.
    LaunchedEffect(s.id) {
        // Keyed on s.id, so switching server cancels this loop and starts a fresh one, and leaving
        // the composition stops it.
        while (true) {
            val cur = hub.rows[s.id]
            // A null or empty list never ends the loop, so checking goes on until at least one row
            // exists and every row reads "Done".
            if (!cur.isNullOrEmpty() && cur.all { it.status == "Done" }) return@LaunchedEffect
            runCatching { hub.check(s) }
            delay(60_000L)
        }
    }

    // Null rows leave the card highlighted. An empty list counts as all done and is not
    // highlighted, though the loop above keeps checking.
    val allDone = rows != null && rows.all { it.status == "Done" }
    LpCard(highlight = !allDone) {
        // The subtitle counts finished rows, e.g. two of three "Done" gives "2 of 3 in place".
        // Before any rows arrive it shows "Checking…".
        CardTitle(
            LpIcons.notes, "Add these records",
            rows?.let { r -> "${r.count { it.status == "Done" }} of ${r.size} in place" } ?: "Checking…",
        )
        VSpace(6)
        Text("Add each one where you keep the domain's settings. The app checks every minute and ticks them off.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        // One row per wanted record; icon and tint follow its status.
        (rows ?: emptyList()).forEachIndexed { i, r ->
            val (rowIcon, rowTint) = when (r.status) {
                "Done" -> LpIcons.checkCircle to Lp.green
                "Found" -> LpIcons.infoCircle to Lp.cyan
                "Wrong" -> LpIcons.warn to Lp.red
                else -> LpIcons.clock to Lp.amber
            }
            ListRowItem(
                leadingIcon = rowIcon,
                tint = rowTint,
                isFirst = i == 0,
                lead = {
                    Column(Modifier.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        CopyRow(r.type, Modifier)
                        CopyRow("name " + r.name, Modifier)
                        CopyRow("value " + r.expected, Modifier)
                        // Rows with an empty note get no extra line.
                        if (r.note.isNotEmpty()) {
                            Text(r.note, style = MaterialTheme.typography.labelSmall, color = Lp.muted)
                        }
                    }
                },
                trail = {
                    // Status chip for the row.
                    val (tone, text) = when (r.status) {
                        "Done" -> Tone.GREEN to "In place"
                        "Found" -> Tone.CYAN to "Not yet pointed at us"
                        "Wrong" -> Tone.RED to "Wrong value"
                        else -> Tone.AMBER to "Not added yet"
                    }
                    StatusChip(text, tone)
                },
            )
        }
        VSpace(10)
        PillButton(if (busy) "Checking…" else "Check now", LpIcons.refresh, style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(), onClick = {
                if (!busy) {
                    // Set before launching, so repeated taps while a check runs start no second
                    // check.
                    busy = true
                    // busy is cleared after the check whether it succeeded or failed, since
                    // runCatching absorbs the error.
                    scope.launch { runCatching { hub.check(s) }; busy = false }
                }
            })
        VSpace(6)
        Text("In the name field, @ means the domain itself.", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
}
