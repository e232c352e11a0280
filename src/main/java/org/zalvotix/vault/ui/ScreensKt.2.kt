package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.iconBoxFill

@Composable
private fun KeyringBanner(m: VaultModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .clickable { m.go(Screen.SetUpKeyring) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KeyringMark(30)
        Spacer(Modifier.width(12.dp))
        // Weight gives the text the leftover width, keeping the button at its own size.
        Column(Modifier.weight(1f)) {
            Text("Set up your Keyring", color = Lp.strong, maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("Save every server's vault password in one place", color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Set up", null, { m.go(Screen.SetUpKeyring) }, Modifier, PillStyle.POSITIVE, compact = true)
    }
}

/** Screen on which the keyring is set up. */
@Composable
fun SetUpKeyringScreen(m: VaultModel) {
    VaultPage("Set up your Keyring", null, LpIcons.key, { m.go(Screen.Home) }) {
        // `remember` keeps the same KeyEntry across recompositions, so typed input survives.
        val keyA = remember { KeyEntry() }
        VCard {
            CreateNameScreen(
                keyMain = keyA,
                onBack = { m.go(Screen.Home) },
            )
        }
        if (m.autoVaults && m.linkServers.isNotEmpty()) {
            Note(
                "Next: each of your servers gets its vault by itself",
                LpIcons.sparkle, Lp.green,
            )
        }
    }
}

/** One strip per linked server that is ready, showing where its vault stands. */
@Composable
private fun WaitingServers(m: VaultModel) {
    for (s in m.linkReady) {
        // One action shared by "Try again", "Open" and "Make it", all opening the add-server form
        // for this server.
        val path = { m.start = Start.Form; m.go(Screen.AddServer(false)); m.useLinkServer(s) }
        when {
            // A recorded problem is checked first, so it replaces whatever the server's found
            // state would show.
            m.autoProblem[s.id] != null -> ServerStrip(
                m.linkTitle(s), m.autoProblem[s.id]!!, Lp.amber, "Try again",
                {
                    // The problem is cleared before retrying so the strip falls back to the
                    // server's found state.
                    m.autoProblem.remove(s.id)
                    path()
                },
            )

            // This must stay above the plain VAULT case, because `when` takes the first match and
            // this server would otherwise show "Open".
            m.linkFound[s.id] == Found.VAULT && m.forgotLine != null && s.serverId == m.forgotServer ->
                ServerStrip(m.linkTitle(s), m.forgotLine!!, Lp.cyan, null, null)

            m.linkFound[s.id] == Found.VAULT -> ServerStrip(
                m.linkTitle(s), "Has a vault: type ${s.name} vault password", Lp.amber, "Open", path,
            )

            m.linkFound[s.id] == Found.NONE && m.autoVaults ->
                ServerStrip(m.linkTitle(s), "Making its vault…", Lp.cyan, null, null)

            m.linkFound[s.id] == Found.NONE -> ServerStrip(m.linkTitle(s), "No vault yet", Lp.cyan, "Make it", path)

            else -> ServerStrip(m.linkTitle(s), "Can't reach it yet (is LibreVPN on?)", Lp.faint, null, null)
        }
    }
}
