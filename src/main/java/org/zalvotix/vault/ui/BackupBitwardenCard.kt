/*
 * Renders a card that picks a target server and an optional file password, then hands both to the
 * model's Bitwarden import. The three MutableState values come from the caller, so the menu-open
 * flag, the chosen server and the typed password outlive this object and are shared with whoever
 * created it. Tapping the entry box opens a sheet listing model.servers; choosing one writes
 * target, and the sheet's close callback clears bwMenu. The Import button stays disabled until a
 * server has been chosen.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillStyle

/** Import a Bitwarden export into a chosen vault server. **/
class BackupBitwardenCard(
    private val model: VaultModel,
    private val bwMenu: MutableState<Boolean>,
    private val target: MutableState<ServerView?>,
    private val bwPw: MutableState<String>,
) : VaultPanel {
    @Composable
    override fun ColumnScope.Content() {
        CardTitle(
            LpIcons.upload,
            "Import from Bitwarden",
            "An export file (.json), plain or password-protected.",
        )
        // Tapping anywhere on the box sets bwMenu, which makes the sheet below appear on the next
        // recomposition.
        EntryBox(true, Modifier.clickable { bwMenu.value = true }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(LpIcons.server, null, Modifier.size(22.dp), tint = Lp.cyan)
                // With no server chosen the label reads "Into: no server yet"; weight(1f) gives
                // the label the leftover row width, so the chevron sits at the far end.
                Text(
                    "Into: ${target.value?.name ?: "no server yet"}",
                    color = Lp.strong,
                    modifier = Modifier.weight(1f),
                )
                Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
            }
            // Picking an item only sets target; hiding the sheet relies on the close callback
            // resetting bwMenu.
            if (bwMenu.value) {
                // The servers are compared with ==, so "Chosen now" tags whichever entry equals
                // the current target.
                OptionsSheet(
                    title = "Import into",
                    subtitle = "Choose the vault to put the items in",
                    items = model.servers.map { server ->
                        MenuItem(
                            LpIcons.server,
                            server.name,
                            if (server == target.value) "Chosen now" else null,
                        ) { target.value = server }
                    },
                    close = { bwMenu.value = false },
                )
            }
        }
        LpField(
            "",
            value = bwPw.value,
            onValueChange = { bwPw.value = it },
            placeholder = "File password, if any",
            secret = true,
        )
        ButtonRow(
            listOf(
                Btn(
                    "Import",
                    LpIcons.upload,
                    PillStyle.PRIMARY,
                    enabled = target.value != null,
                ) {
                    // An empty field becomes null, so a plain export is imported with no password.
                    // The let still checks target, even though the button is disabled without one.
                    target.value?.let { server -> model.importBitwarden(server, bwPw.value.ifEmpty { null }) }
                },
            ),
        )
    }
}
