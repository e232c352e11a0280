/*
 * Adds two fact lines to a column. The first shows the source's quota. The second shows its
 * restore-drill status, worded against the caller's current time, now.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.health.BsSource

/** Quota and restore-drill lines of the backup source. */
@Composable
internal fun ColumnScope.BackedUpToCardFacts(x: BsSource, now: Long) {
    FactLine(
        LpIcons.drive, BackupServerRead.quota(x)
    )

    FactLine(
        LpIcons.shield, BackupServerRead.drillLine(x.drill, now)
    )
}
