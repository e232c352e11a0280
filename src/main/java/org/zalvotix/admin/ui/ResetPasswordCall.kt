/*
 * Runs one password reset through the users hub and, on success, resets the form state that chose
 * the password.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

/**
 * Resets the user's password, to the typed one when [ownPw] is set, and clears
 * the typed password on success. Returns the error, or null.
 */
internal class ResetPasswordCall(
    private val hub: UsersHub,
    private val server: Server,
    private val name: String,
    private val ownPw: MutableState<Boolean>, private val typed: MutableState<String>,
) {
    suspend operator fun invoke(): String? {
        // When ownPw is false, the typed text is ignored and null is sent.
        val chosen = if (ownPw.value) typed.value else null
        val err = hub.resetPassword(server, name, chosen)
        // Both are cleared only after success, so a failed call keeps what was typed.
        if (err == null) { typed.value = ""; ownPw.value = false }
        return err
    }
}
