package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.vpn.VaultLinkServer

/** The vault's start page: checking servers, joining one first, or setting up a Keyring. */
@Composable
private fun SetUpHome(model: VaultModel) {
    VaultPage("LibreVault", "Your vault", LpIcons.lock, null, actions = { SettingsButton(model) }) {
        VaultUpdateStrip()
        val state = model.startState()
        // While servers are being checked, only their progress shows; no start options or setup
        // controls appear.
        if (state == VaultModel.StartState.CHECKING) {
            CheckingServers(model.checkingServers(), model)
        } else {
            val offer = state == VaultModel.StartState.OFFER
            val setUp = state == VaultModel.StartState.SET_UP
            // This flag is remembered inside the non-checking branch. When the state returns to
            // CHECKING it leaves composition and is reset to false, which hides the warning card
            // again.
            var showOffer by remember { mutableStateOf(false) }
            // Only a state that is neither OFFER nor SET_UP points the user to ZalvoTix.
            // StartOptions still shows below it either way.
            if (!offer && !setUp) JoinFirstCard(model)
            if (setUp) KeyringBanner(model)
            StartOptions(model)
            // OFFER and SET_UP replace the new-Keyring link with a manual address entry, so the
            // warning card can appear only in the remaining state.
            if (offer || setUp) {
                ButtonRow(
                    listOf(
                        Btn("Enter an address instead", LpIcons.arrowRight, PillStyle.OUTLINED) {
                            model.setMoreOptions(true)
                            model.setStart(Start.Form)
                            model.go(Screen.AddServer(false))
                        },
                    )
                )
            } else if (showOffer) {
                StatusCard(
                    Tone.WARN,
                    "Set up a new Keyring?",
                    "If you already use LibreVault on another device or server, join that server " +
                        "instead, or you'll have two separate Keyrings.",
                ) {
                    // The first flag is true only while setup itself runs. The second is true
                    // while any other operation runs. They are never both true.
                    Foot(
                        "Set up new anyway",
                        PillStyle.OUTLINED,
                        LpIcons.key,
                        model.busy == BusyOp.SETUP,
                        model.busy != null && model.busy != BusyOp.SETUP,
                    ) { model.setUp() }
                }
            } else {
                // Tapping this link only reveals the warning card. Setup starts from the card's
                // own button, so a single tap never creates a second Keyring.
                Text(
                    "I'm new to LibreVault",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { showOffer = true }.padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Points to the ZalvoTix app when there is no server to take a Keyring from yet. */
@Composable
private fun JoinFirstCard(model: VaultModel) {
    VCard {
        CardTitle(LpIcons.server, "Join a server first", "Your Keyring comes from your servers. Join one in the ZalvoTix app and LibreVault picks it up.")
        ButtonRow(
            listOf(
                Btn("Open ZalvoTix", LpIcons.arrowRight, PillStyle.POSITIVE) { model.openZalvoTix() },
            )
        )
    }
}

/** The servers LibreVault is being added to, named one by one. */
@Composable
private fun CheckingServers(servers: List<VaultLinkServer>, model: VaultModel) {
    VCard {
        CardTitle(
            LpIcons.key,
            if (servers.size == 1) "Adding ${model.linkTitle(servers.first())}" else "Adding your servers",
            null,
        )
        // Only the box at index 0 is marked as first.
        servers.forEachIndexed { i, s ->
            EntryBox(first = i == 0) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(model.linkTitle(s), color = Lp.fg, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        model.linkProgressLabel(s),
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    )
                    // Tells the user when the server still has to approve the pairing.
                    if (model.linkNeedsApproval(s)) {
                        Text(
                            "Pairing varies; approve last time on the server",
                            color = Lp.muted, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                when (model.linkState(s)) {
                    LinkState.IN_PROGRESS ->
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Lp.brandPrimary,
                            strokeWidth = 2.dp,
                        )
                    LinkState.PASSWORD_NEEDED ->
                        Text("needs its password", color = Lp.warn, style = MaterialTheme.typography.labelSmall)
                    LinkState.FAILED ->
                        Text("HTTPS changed", color = Lp.danger, style = MaterialTheme.typography.labelSmall)
                    LinkState.PENDING -> Text("waiting", color = Lp.faint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
