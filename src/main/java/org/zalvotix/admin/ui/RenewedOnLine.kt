package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DiskState

/** Which disks actually get renewed. */
internal fun RenewedOnLine(renewing: List<DiskState>): @Composable ColumnScope.() -> Unit = {
        // Titles are joined with ", "; an empty renewing list gives an empty string.
        Fact("Renewed on", renewing.joinToString(", ") { it.disk.title }, color = Lp.green)
}

