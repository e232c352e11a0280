/*
 * Shows the card for saving a locked .lvault backup, and the choice box that picks what to save.
 * The card shares MutableState fields with whatever creates it. The picked and menu fields link
 * the card to BackupFilesChoiceBox, different turns on the password fields, and own holds the two
 * typed passwords. On save, saveBackupFile reads these states at click time and passes the picked
 * kind and server to model.saveBackupFile, with the own password only when different is on.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Passwords

/** Card: save a backup file. */
internal class BackupFilesSaveCard(
    private val own: KeyEntry,
    private val model: VaultModel,
    private val picked: MutableState<SaveChoice>,
    private val menu: MutableState<Boolean>,
    private val choices: List<SaveChoice>,
    private val different: MutableState<Boolean>,
) {
    
    @Composable
    operator fun invoke(scope: ColumnScope) {
        
        CardTitle(
            LpIcons.download, 
            "Save a backup file", 
            "One locked file ending in .lvault. LibreVault can open it again.",
        )
        
        /* The thing being saved, and where. */
        EntryBox(
            true, 
            Modifier.clickable { menu.value = true },
        ) { BackupFilesChoiceBox(choices, picked, menu) }
        
        /* Locked with what? The Keyring password, or its own one. */
        Note(
            if (different.value) {
                "Locked with the password you choose below."
            } else {
                "Locked with your Keyring password."
            },
            LpIcons.lock,
        )
        
        // Each tap flips different, and the note above reads the same state, so the toggle and the
        // note always change together.
        Toggle(
            different.value,
            "Use a different password for this file", 
            "Only if you want this file to have its own password",
            { different.value = !different.value },
        )
        
        // The password fields show only while different is true. Text typed into own stays there
        // when the toggle is turned off, but it is not sent.
        if (different.value) {
            
            LpField(
                "",
                own.a, 
                { own.a = it },
                password = true,
                placeholder = "Password for this file", 
            )
            
            LpField(
                "",
                own.b, 
                { own.b = it },
                password = true,
                placeholder = "Type it again", 
            )
            
            // No message shows until the first field has text. For example, a strong first
            // password with an empty second field shows nothing, because b is empty and a != b.
            if (own.a.isNotEmpty()) {
                
                val why = Passwords.why(own.a)
                // A non-null reason from Passwords.why takes priority over the match check, so a
                // weak password is reported even when both fields agree.
                if (why != null) {
                    Warn(why)
                } else if (own.b.isNotEmpty() && own.a != own.b) {
                    Warn("The two don't match yet.")
                } else if (own.a == own.b) {
                    Note("Strong enough", LpIcons.check, Lp.green)
                }
            }
        }
        
        // The fourth Btn argument is true when the Keyring password is used or when own.valid
        // holds, so own's rules only matter for a separate password.
        ButtonRow(
            listOf(Btn(
                "Save the file", 
                LpIcons.download, 
                PillStyle.POSITIVE, 
                !different.value || own.valid, 
                onClick = { 
                    saveBackupFile(model, own, picked, different)
                },
            ).spin(model, "Saving…"))
        )
    }
    
    private fun saveBackupFile(model: VaultModel, entry: KeyEntry, choice: MutableState<SaveChoice>, different: MutableState<Boolean>) {
        // takeIf gives null when different is false, so the typed own password is dropped and null
        // is passed as the third argument.
        model.saveBackupFile(
            choice.value.kind, 
            choice.value.server, 
            entry.a.takeIf { different.value } 
        )
    }
}

/** The save choice now picked, and the sheet of every choice that [menu] opens. */
@Composable
internal fun BackupFilesChoiceBox(choices: List<SaveChoice>, picked: MutableState<SaveChoice>, menu: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(picked.value.title, color = Lp.strong)
            Text(picked.value.line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
    }
    // Each choice becomes a menu item, and the one that equals picked.value under == shows "Chosen
    // now" instead of its line. Tapping an item sets picked, and close clears menu.
    if (menu.value) OptionsSheet(
        "What to save", null,
        items = choices.map { c ->
            MenuItem(LpIcons.file, c.title, if (c == picked.value) "Chosen now" else c.line) { picked.value = c }
        },
        close = { menu.value = false },
    )
}
