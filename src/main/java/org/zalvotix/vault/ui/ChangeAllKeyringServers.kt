/*
 * Lists the given servers under a keyring heading, one cyan row per server name.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnServer

@Composable
internal fun ColumnScope.KeyringBox(list: List<ConnServer>) {
    CardTitle(LpIcons.shield, "Servers on the LibreVault Keyring", null)
    // Bordered is true for index 0 alone, so only the first row draws a border.
    list.forEachIndexed { i, s -> Row1(LpIcons.server, Lp.cyan, s.name, null, bordered = i == 0) }
}
