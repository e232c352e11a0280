package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DiskState

/** Each disk row's tag says what will happen to it. */
internal class RenewDiskStateContent(private val state: DiskState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Text and tint both follow state.renew, matching the row icon tint in RenewDiskStateRows.
        Tag(
            text = if (state.renew) "Renews" else "Left as it is",
            tint = if (state.renew) Lp.cyan else Lp.muted,
        )
    }
}
