/*
 * Holds Compose state for picking a password: the `made` one or the typed `own` one, with `strong`
 * choosing which. `value` and `valid` both read whichever is active, so flipping `strong` changes
 * both.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.vault.core.Passwords

internal class PwChoice {
    var strong by mutableStateOf(Preview.strongPicked)
    var made by mutableStateOf(Passwords.strong())
    var own by mutableStateOf("")
    /**
     * `valid` stays false until `picked` is set, whichever password is active.
     */
    var picked by mutableStateOf(Preview.strongPicked)

    val value get() = if (strong) made else own

    // A typed password only counts once it rates as strong.
    val valid get() = picked && (strong || Passwords.strength(own) == Passwords.Strength.STRONG)
}
