/*
 * Compact tonal Cancel pill, disabled while busy.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.RelayCode

/** A Cancel button that marks the code for cancellation. */
@Composable
internal fun RelayCancelButton(
    busy: Boolean,
    k: RelayCode,
    cancel: MutableState<RelayCode?>,
) {
    // Only stores the code in shared state; the actual hub call happens wherever that state is
    // read.
    PillButton("Cancel", LpIcons.trash, { cancel.value = k }, Modifier,
        style = PillStyle.TONAL, enabled = !busy, compact = true)
}
