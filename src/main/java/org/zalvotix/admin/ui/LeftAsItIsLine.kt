package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DiskState

/** One disk that is deliberately left untouched. */
internal fun LeftAsItIsLine(state: DiskState): @Composable ColumnScope.() -> Unit = {
        // The muted tint matches the tint of non-renewed disks in the rows.
        Fact("Left as it is", state.disk.title, color = Lp.muted)
}
