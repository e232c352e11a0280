package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

/**
 * Reset a person's vault, then surface the result as the error text (empty on success).
 */
internal suspend fun resetVaultError(
    controller: Controller,
    server: Server,
    person: AppPerson,
    error: MutableState<String?>,
) {
    val error2 = controller.pair.resetVault(server, person.id, person.username)
    // A null result means success; storing an empty string instead marks the reset as finished
    // without error.
    error.value = error2 ?: ""
}
