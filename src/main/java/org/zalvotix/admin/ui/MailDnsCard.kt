package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

/**
 * The domain's mail part: the server that runs its mail, the DKIM keys fetched from that server,
 * and the field to paste a DKIM record instead, each as DomainsHub holds it.
 */
@Composable
fun MailDnsCard(c: Controller, d: String) {
    val hub = c.domains
    LpCard {
        CardTitle(LpIcons.mail, "Mail", "The server that runs the mail for $d")
        VSpace(8)
        ChipRow {
            c.servers.forEach { s -> ChoiceChip(s.name, LpIcons.server, hub.mailServerId == s.id) { hub.pickMailServer(s.id) } }
        }
        VSpace(10)
        PillButton("Fetch DKIM", LpIcons.key, { hub.fetchDkim() }, Modifier.fillMaxWidth(), PillStyle.TONAL,
            busy = hub.dkimBusy, busyLabel = "Asking…")
        if (hub.dkimMessage.isNotEmpty()) {
            VSpace(6); NoteLine(hub.dkimMessage)
        }
        hub.mailDkim.forEach { k -> IconRow(LpIcons.key, Lp.green, k.selector, k.value) }
        VSpace(10)
        LpField("Or paste the DKIM record", hub.dkimPaste, { hub.dkimPaste = it }, placeholder = "v=DKIM1; k=rsa; p=…", mono = true)
        if (hub.dkimPaste.isNotBlank()) {
            VSpace(6)
            PillButton("Use this key", LpIcons.check, { hub.useDkimPaste() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
}
