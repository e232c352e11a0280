/*
 * Lists the keyring's servers, one row each, with a copy chip when a vault password is stored.
 * Unplaced servers are skipped.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnectorData

@Composable
fun ColumnScope.ServerCard(connector: ConnectorData, model: VaultModel) {
    CardTitle(
        icon = LpIcons.key, title = "Keyring",
        subtitle = "Each server's vault password",
    )

    // This checks the unfiltered list, so the note depends on the connector holding no servers at
    // all, not on how many rows end up shown.
    if (connector.servers.isEmpty()) {
        Note(
            "No servers in it.",
            LpIcons.infoCircle, dim = true,
        )
    }

    // Servers that could not be placed are left out of the list.
    connector.servers.filterNot { it.unplaced }.forEachIndexed { i, server ->
        Row1(
            icon = LpIcons.server, color = Lp.cyan,
            title = server.name,
            sub = if (server.password != null) "Vault password" else "Kept separate: no password stored",
            first = i == 0,
            trailing = { ServerPasswordChip(server, model) },
        )
    }
}
