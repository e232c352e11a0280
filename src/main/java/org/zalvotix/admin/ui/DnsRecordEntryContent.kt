/*
 * Renders one DNS record as a row of a column: a colored type tag, the record name, its expected
 * values with an optional reason, and a status icon. The ok flag marks a matching record, and
 * extra marks one found publicly. When neither flag is set, the row shows a warning. Outside AUTO
 * mode such a row gets a copy button. In CHECK mode, a missing record in a linked zone also gets
 * an "Add it" button that calls hub.addMissing with the domain, disabled while busy.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.DnsZoneHub
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.app.ZoneRecord
import org.zalvotix.admin.install.StepMode

/**
 * DNS record block interaction scope.
 */
internal class DnsRecordEntryContent(
    private val ok: Boolean,
    private val extra: Boolean,
    private val mode: StepMode,
    private val doc: ZoneDoc,
    private val record: ZoneRecord,
    private val hub: DnsZoneHub,
    private val domain: String,
    private val busy: Boolean,
    private val clip: ClipboardManager
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ok takes precedence over extra, so a record with both flags set is green; amber
            // appears only when both are false.
            Tag(record.type, if (ok) Lp.green else if (extra) Lp.cyan else Lp.amber)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(record.name, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                Text(
                    record.values.joinToString(", ") + record.why?.let { " · $it" }.orEmpty(),
                    color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall,
                )
                // The live values are shown only when the state is "different" and the live list
                // is non-empty; a "missing" record gets no line here.
                if (record.state == "different" && record.liveValues.isNotEmpty()) {
                    Text(
                        "Now: " + record.liveValues.joinToString(", "),
                        color = Lp.amber, style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (extra) {
                    Text("Found publicly", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            }
            // remember is keyed on clip and record, so the handler is rebuilt when either changes;
            // with an empty values list the clipboard receives empty text.
            if (!ok && !extra && mode != StepMode.AUTO) {
                // Copies the first expected value to the clipboard
                val value = remember(clip, record) {
                    { clip.setText(AnnotatedString(record.values.firstOrNull().orEmpty())) }
                }
                TouchIconButton(
                    onClick = value,
                    content = { Icon(LpIcons.copy, contentDescription = null) },
                )
            }
            // The alert test ignores mode, so in AUTO mode an unmatched record still shows the
            // amber alert but has no copy button.
            Icon(
                if (!ok && !extra) LpIcons.alert else LpIcons.checkCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (!ok && !extra) Lp.amber else Lp.green,
            )
        }
        // All five conditions must hold; in any mode other than CHECK, or for a "different"
        // record, no add button appears.
        if (!ok && !extra && mode == StepMode.CHECK && doc.linked && record.state == "missing") {
            VSpace(8)
            val add = {
                hub.addMissing(domain)
            }
            PillButton(
                "Add it", LpIcons.check, add,
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, disabled = busy,
            )
        }
    }
}
