/*
 * Shows one saved server's card: its item count, an optional vault-password row, then its items
 * sorted by name, each with a chip that copies its secret.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.SavedServer

@Composable
fun ColumnScope.ServerItemsCard(server: SavedServer, model: VaultModel) {
    CardTitle(
        icon = LpIcons.server, title = server.name,
        subtitle = plural(server.items.size, "item"),
    )
    // When present, the password row always comes first.
    server.password?.let { pw ->
        Row1(
            icon = LpIcons.key, color = Lp.cyan,
            title = "Vault password", sub = "Opens ${server.name}'s vault", first = true,
            trailing = { PasswordCopyChip(model, pw) },
        )
    }
    server.items
        .sortedWith(ItemNameComparator())
        .forEachIndexed { i, item ->
            val icon = ItemIcon(item.kind)
            // An item is marked first only if no password row was drawn, so at most one row per
            // card is first. The subtitle joins the type label and the username, dropping blank
            // parts.
            Row1(
                icon = icon, color = Lp.cyan, title = item.name.ifBlank { "(no name)" },
                sub = listOf(item.kind.type.one, item.username).filter { it.isNotBlank() }.joinToString(" · "),
                first = server.password == null && i == 0,
                trailing = { ItemSecretChip(item, model) },
            )
        }
}
