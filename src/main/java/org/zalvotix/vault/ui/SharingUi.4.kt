package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Person

/** Asks for a folder name, and lets the user choose who sees it. */
@Composable
private fun FolderPeopleDialog(
    title: String,
    confirmLabel: String,
    initialName: String,
    members: List<Person>,
    initialWho: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, List<String>) -> Unit,
) {
    // remember has no keys, so later changes to initialName or initialWho are ignored while the
    // dialog stays open.
    var name by remember { mutableStateOf(initialName) }
    // Ticks edits this list of member ids in place, and confirm passes on a copy.
    val who = remember { mutableStateListOf<String>().apply { addAll(initialWho) } }
    val canConfirm = name.isNotBlank()
    // The remembered confirm reads the current name and who at click time, since both are state.
    // It does nothing while the name is blank, and trims the name it passes.
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        leadingIcon = LpIcons.folder,
        actions = {
            val confirm = remember(canConfirm, onConfirm) {
                { if (canConfirm) onConfirm(name.trim(), who.toList()) }
            }
            PillButton(
                label = confirmLabel,
                icon = LpIcons.check,
                onClick = confirm,
                style = if (canConfirm) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField(
                label = "Folder name",
                value = name,
                onValueChange = { newName -> name = newName },
                placeholder = "For example Home",
            )
            // With no members, initialWho is still passed on confirm unchanged.
            if (members.isEmpty()) {
                Small("No one else is in this share yet: only you see it for now.")
            } else {
                Text(
                    "Who sees it",
                    color = Lp.ink,
                    style = MaterialTheme.typography.labelLarge,
                )
                Ticks(members.map { it.memberId to it.name }, who)
            }
        }
    }
}
