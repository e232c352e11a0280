package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.ServerRestore

@Composable
private fun RestoringPage(hub: ServerRestoreHub, restore: ServerRestore, controller: Controller) {
    // Plain remember keeps the dialog flag across recompositions only, so leaving composition
    // resets it to hidden.
    var confirmDeleteOld by remember { mutableStateOf(false) }

    TextButton(onClick = { confirmDeleteOld = true }) {
        Text("Delete old copy")
    }

    if (confirmDeleteOld) {
        // The dialog exists only while the flag is true, so dismissing it hides it without
        // deleting anything.
        AlertDialog(
            onDismissRequest = { confirmDeleteOld = false },
            confirmButton = {
                // Removes the old copy, clears the finished marker and leaves the page
                TextButton(onClick = {
                    confirmDeleteOld = false
                    hub.deleteOld(restore.id)
                    hub.setShownDone(null)
                    controller.goBack()
                }) {
                    Text("Delete")
                }
            },
        )
    }
}

@Composable
private fun RestoreFact(tone: MoveTone, title: String, line: String) {
    // Facts are never drawn as selected.
    EntryBox(selected = false) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepMark(tone, null)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the row width left after the mark and spacer, so
            // long titles wrap there.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // The second line is only shown when it has text
                if (line.isNotBlank()) {
                    // Whitespace-only text counts as empty here, so a line of spaces leaves no
                    // blank gap under the title.
                    Text(
                        line,
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
