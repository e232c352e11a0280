package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The load runs once when this form enters composition, and only when a link exists. With no
 * servers loaded, the card is skipped and only the address form shows.
 */
@Composable
private fun StartForm(model: VaultModel) {
    // Servers already known to ZalvoTix are listed above the address form.
    LaunchedEffect(Unit) { if (model.hasLink) model.loadLinkServers() }
    if (model.linkServers.isNotEmpty()) {
        VCard {
            ProductCardTitle(
                product = "zalvotix",
                title = "Servers found in your ZalvoTix",
            )
            model.linkServers.forEachIndexed { i, srv ->
                Row1(LpIcons.server, Lp.cyan,
                    title = model.linkTitle(srv),
                    subtitle = srv.vaultUrl.ifBlank { "No vault address yet: type it below" },
                    primary = i == 0,
                    onClick = { model.pickLinkServer(srv) })
            }
        }
    }
    // Shown only after "Enter an address instead" set moreOptions, and only while ready servers
    // exist to return to. Clearing the flag undoes that button.
    if (model.moreOptions && model.linkReady.isNotEmpty()) {
        Text("Back to your servers",
            modifier = Modifier.fillMaxWidth().clickable { model.moreOptions = false }.padding(vertical = 12.dp),
            color = Lp.faint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
    VCard {
        CardTitle(LpIcons.server, "Server details", null)
        LpField(
            label = "", value = model.formName, onValueChange = { model.formName = it },
            placeholder = "Name (optional)",
        )
        LpField(
            label = "", value = model.formAddress, onValueChange = { model.formAddress = it },
            placeholder = "Address, like http://10.8.0.1:8412",
        )
        // Connect stays disabled until the address has non-whitespace text.
        ButtonRow(listOf(
            spin(
                Btn("Connect", LpIcons.arrowRight, PillStyle.POSITIVE,
                    enabled = model.formAddress.isNotBlank(), onClick = { model.connect() }),
                model, "Connecting…",
            ),
        ))
    }
}

/** Status line for a ZalvoTix server; null means the lookup has not finished. */
private fun foundLine(f: Found?): String = when (f) {
    // The when covers null and every Found value, so a new Found value won't compile until it gets
    // its own line here.
    null -> "ZalvoTix · looking…"
    Found.SEEDED -> "ZalvoTix · vault found"
    Found.NONE -> "ZalvoTix · no vault here yet: create it"
    Found.UNREACHABLE -> "ZalvoTix · can't reach it yet (is LibreVPN on?)"
}

@Composable
private fun ReadyServers(model: VaultModel) {
    VCard {
        ProductCardTitle(
            product = "zalvotix",
            title = "Servers found in your ZalvoTix",
            subtitle = "Pick a server. LibreVault already knows where its vault is.",
        )
        // A server with no entry in linkFound yet gets null, which foundLine shows as still
        // looking. Only the first row is styled as primary.
        model.linkReady.forEachIndexed { i, srv ->
            Row1(LpIcons.server, Lp.cyan,
                title = model.linkTitle(srv),
                subtitle = foundLine(model.linkFound[srv.id]),
                primary = i == 0,
                onClick = { model.useLinkServer(srv) },
                trailing = { Icon(LpIcons.arrowRight, contentDescription = null) })
        }
    }
    ButtonRow(listOf(
        Btn("Enter an address instead", LpIcons.arrowRight, PillStyle.OUTLINED,
            onClick = { model.moreOptions = true }),
    ))
}
