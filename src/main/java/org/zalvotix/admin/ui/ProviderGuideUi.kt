/*
 * Renders a Compose section that fills a provider's credential draft from clipboard text, shows
 * each field's status, and offers manual entry behind a toggle. Paste runs ProviderPaste.parse
 * against the provider's field list, writes the parsed values into the shared hub.draft map, keeps
 * any problem message, and may call checkAndSave. Both the status rows and the manual inputs read
 * hub.draft, so values pasted or typed appear in both places. The manual toggle and the problem
 * note are remembered per id, so they reset when a different id is shown.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderPaste
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The "copy once, paste once" guide: the user copies what the provider's page
 * shows and the text is read from the clipboard into the draft. Structured
 * fields remain as a fallback, not the front door.
 */
@Composable
internal fun ProviderPasteBox(c: Controller, info: ProviderInfo, id: String, autoSaveOnPaste:Boolean = true) {
    val hub = c.providers
    val clipboard = LocalClipboardManager.current
    var manual by remember(id) { mutableStateOf(false) }
    var reported by remember(id) { mutableStateOf<String?>(null) }

    Text("Copy everything the page shows, then tap Paste.", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    VSpace(8)
    PillButton(
        if (hub.phase == DraftPhase.CHECKING) "Checking…" else "Paste",
        LpIcons.copy,
        {
            // An empty clipboard becomes "", so parsing still runs and the note can say what is
            // missing instead of the tap doing nothing.
            val result = ProviderPaste.parse(info, clipboard.currentText() ?: "")
            // Only keys found in the paste are overwritten, and draft values for the other fields
            // stay as they were.
            for ((key, value) in result.values) hub.draft[key] = value
            // The found and total counts come from this parse, for example 2 of 3 fields. A null
            // result clears the earlier note.
            reported = result.problem(found = result.values.size, total = info.fields.size)
            // Saving starts only when every field was parsed and no check is already running.
            if (result.complete && autoSaveOnPaste && hub.phase != DraftPhase.CHECKING) {
                hub.checkAndSave(id)
            }
        },
        Modifier.fillMaxWidth(),
        PillStyle.PRIMARY,
        enabled = hub.phase != DraftPhase.CHECKING,
    )

    VSpace(10)
    for (f in info.fields) {
        val v = hub.draft[f.key].orEmpty()
        EntryBox(selected = false) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(f.label, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
                    Text(
                        if (v.isBlank()) "Not pasted yet" else if (f.secret) "•".repeat(12) else v,
                        color = Lp.faint, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The mark means only that the value is non-blank, not that it has been checked.
                if (v.isNotBlank()) StateMark(ok = true, size = 22)
            }
        }
        VSpace(6)
    }

    reported?.let { NoteLine(it, Lp.amber, LpIcons.warn); VSpace(6) }

    // The structured fields, collapsed behind a toggle as a secondary fallback.
    Row(
        Modifier.fillMaxWidth().clickable { manual = !manual }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Type them in", color = Lp.cyan, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(if (manual) LpIcons.chevronUp else LpIcons.chevronDown, null, tint = Lp.cyan, modifier = Modifier.size(18.dp))
    }
    if (manual) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (f in info.fields) LpField(
                label = f.label,
                value = hub.draft[f.key].orEmpty(),
                onChange = { hub.draft[f.key] = it },
                secret = f.secret,
                monospace = f.secret,
                placeholder = f.placeholder,
            )
        }
    }
}
