package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Shown when the target provider refused to add [domain] with the stored key. Offers two ways on:
 * add the domain by hand, or connect a key that may add domains.
 */
@Composable
private fun NeedsDomainCard(
    controller: Controller,
    domain: String,
    toId: String,
    reason: String = "",
) {
    // The catalogue name is preferred. Ids missing from the catalogue fall back to the providers'
    // display name.
    val who = ProviderCatalogue.byId(toId)?.name ?: controller.providers.displayName(toId)
    // Read so that a change to the stored secrets recomposes this card.
    controller.secretsRev
    // Null when nothing is stored for toId. Stored secrets other than "token" do not trigger a
    // restart.
    val key = controller.providers.stored(toId)?.get("token")
    // The token seen when the card was first shown for this domain.
    val firstSeen = remember(domain) { key }
    // Once a different token is stored and no move is running, start the move again.
    LaunchedEffect(key) {
        // On first composition key equals firstSeen, so nothing starts until a new token is
        // stored. The runningMove check keeps a second move from starting alongside one already
        // under way.
        if (key != firstSeen && controller.domains.runningMove() == null) {
            controller.domains.startMove(domain, toId)
        }
    }
    // A blank reason leaves out the quoted sentence. Otherwise it is trimmed and its trailing
    // periods dropped, so "Denied." becomes "Denied" and the closing "." is not doubled.
    StatusCard(
        Tone.WARN,
        "$who needs one more step",
        "$who would not add $domain with the key ${Brand.name} holds." +
            (if (reason.isNotBlank()) " $who said: \"${reason.trim().trimEnd('.')}\"." else "") +
            " Do one of these, then the move carries on.",
        LpIcons.warn,
        detail = "$who only lets a key add domains when you allow it. You can add $domain yourself, once, or give ${Brand.name} a key that may. Nothing has changed at $who or at your registrar yet.",
        helpUrl = "https://wiki.portal-docs.example/using/connect-desec/#if-the-move-stops-at-step-3",
    )
    // Adding the domain by hand comes first and is tagged Recommended. The key option below is the
    // alternative.
    EntryBox(highlighted = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Add $domain on $who yourself",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            )
            Tag("Recommended", Lp.green)
        }
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "Open $who and log in", null) { openAndLogInContent(who, controller) }
            NumberedStep("2", "Press + (Add domain)", null) { Text("You'll find it where your domains are listed.", style = MaterialTheme.typography.bodyMedium) }
            NumberedStep("3", "Type $domain exactly", null) { Text("Do not add ${ownZone()}. That is your own.", style = MaterialTheme.typography.bodyMedium) }
            NumberedStep("4", "Come back and press Check again", null) { checkAgainContent(controller, domain, toId) }
        }
    }
    EntryBox(highlighted = false) {
        Text(
            "Use a key that can add domains",
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
        )
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "At $who, open Token management", null) { openTokenManagementContent(who, controller) }
            NumberedStep("2", "Create a token and tick Can create domains",
                "Leave any domain limit off, or it still can't add one.") {
                Text("Leave the domain field empty.", style = MaterialTheme.typography.bodyMedium)
            }
            NumberedStep("3", "Connect $who again with it", "The move carries on from here.") {
                reconnectContent(controller, toId)
            }
        }
    }
    PillButton(
        "Back to the domain",
        LpIcons.arrowLeft,
        { controller.goBack() },
        Modifier.fillMaxWidth(),
        PillStyle.TONAL,
    )
}
