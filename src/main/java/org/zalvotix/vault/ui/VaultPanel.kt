package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The inside of one vault card; the card around it is drawn by the caller. */
interface VaultPanel {
    @Composable
    fun ColumnScope.Content()
}

/** The same thing under the name the servers card uses. */
typealias CardContent = VaultPanel
