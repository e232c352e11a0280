package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.model.Server

/** Check the address, ask the guard once, then block; the form closes once the answer starts with "Blocked". */
internal suspend fun blockFormSubmit(
    hub: BlocksHub,
    server: Server,
    addressState: MutableState<String>,
    errorState: MutableState<String>,
    warnState: MutableState<String?>,
    workingState: MutableState<Boolean>,
    durationState: MutableState<BlockDuration>,
    reasonState: MutableState<String>,
    allState: MutableState<Boolean>,
) {
    val localError = hub.validate(addressState.value)
    // An empty string clears any earlier error once the address passes.
    errorState.value = localError ?: ""
    if (errorState.value.isNotBlank()) {
        return
    } else {
        // A warning already shown means the user confirmed, so the guard is skipped.
        val warning = if (warnState.value != null) {
            null
        } else {
            hub.guard(server, addressState.value)
        }
        if (warning != null) {
            // Stop here so the user sees the warning; the next submit counts as confirmed.
            warnState.value = warning
            return
        } else {
            workingState.value = true
            // The last argument tells block whether a warning was shown and accepted.
            val text = hub.block(
                server,
                addressState.value,
                durationState.value,
                reasonState.value,
                allState.value,
                warnState.value != null,
            )
            workingState.value = false
            if (text?.startsWith("Blocked") == true) {
                hub.closeForm()
            } else {
                // Any answer not starting with "Blocked" stays on the form as the error.
                errorState.value = text.orEmpty()
            }
        }
    }
}
