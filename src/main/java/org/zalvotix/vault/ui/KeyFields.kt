package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpField
import org.zalvotix.vault.core.Passwords

/** The new password, typed twice; a line says what still keeps it from being used. */
@Composable
fun KeyFields(key: KeyEntry) {
    LpField("", key.a, { key.a = it }, password = true, hint = "New password")
    LpField("", key.b, { key.b = it }, password = true, hint = "Again to confirm")
    if (key.a.isNotEmpty() && Passwords.strength(key.a) != Passwords.Strength.STRONG) Warn("Use a stronger password.")
    else if (key.b.isNotEmpty() && key.a != key.b) Warn("The two passwords are different.")
}
