package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.health.BsSource

/** Status light of the backup source. */
@Composable
internal fun BackedUpToCardDot(x: BsSource) {
    // Colour rules live in BackupServerRead.light; this composable adds none.
    Dot(
        BackupServerRead.light(x)
    )
}
