package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

@Composable
fun KeyNameSheet(
    c: Controller,
    fp: String,
    startName: String,
    startNote: String,
    serverName: String,
    adopt: Boolean,
    autoName: Boolean = false,
    close: () -> Unit,
) {
    // These states are remembered without keys, so new start values passed in while the sheet is
    // shown do not reset them.
    var name by remember { mutableStateOf(startName) }
    var note by remember { mutableStateOf(startNote) }
    var temporary by remember { mutableStateOf(false) }
    var days by remember { mutableStateOf(7) }

    LpSheet(
        if (adopt) "Name this key" else "Name and note",
        serverName,
        close,
        icon = LpIcons.Key,
    ) {
        // Input past 60 characters is cut off while typing; the note stops at 160.
        LpField(
            "What is it?",
            name,
            { name = it.take(60) },
            placeholder = "e.g. Claude's access on my PC",
            icon = LpIcons.Edit,
        )
        LpField(
            "Note (optional)",
            note,
            { note = it.take(160) },
            placeholder = "What it is for",
            icon = LpIcons.Notes,
        )
        if (adopt) {
            PageCard(LpIcons.Clock, "How long") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Temporary", Modifier.weight(1f))
                    Switch(checked = temporary, onCheckedChange = { temporary = it })
                }
                if (temporary) {
                    // Non-digits are stripped first, so "1a2" becomes 12. If nothing is left, or
                    // the number overflows Int, toIntOrNull gives null and days keeps its old
                    // value, so the field never goes empty.
                    LpField("Days", days.toString(), { v -> v.filter(Char::isDigit).toIntOrNull()?.let { days = it } })
                }
            }
        }
        // Save stays disabled while the name is blank.
        PillButton(
            "Save",
            LpIcons.Check,
            {
                if (adopt) {
                    // When the switch is off, 0 is sent whatever the Days field shows.
                    c.keyRec.adopt(fp, name.ifBlank { "My key" }, note, if (temporary) days else 0)
                } else {
                    // An untouched auto-generated name is sent as empty so the automatic name is kept.
                    c.keyRec.describe(
                        fp,
                        if (autoName && name.trim() == startName) "" else name.ifBlank { startName },
                        note,
                    )
                }
                close()
            },
            Modifier.fillMaxWidth(),
            PillStyle.POSITIVE,
            name.isNotBlank(),
        )
        Fact("Saved, so the app knows it", LpIcons.Shield)
    }
}

@Composable
private fun EntryBoxCard(content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        EntryBox(compact = false, content = content)
    }
}
