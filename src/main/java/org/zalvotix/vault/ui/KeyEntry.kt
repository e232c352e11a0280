package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.zalvotix.vault.core.Passwords

/** A fresh password for a new keyring, typed twice. */
class KeyEntry {
    /** The new password, and its confirmation. */
    var a by mutableStateOf("")
    /**
     * This is compared with [a] exactly, untrimmed, so one stray space makes the entry invalid.
     */
    var b by mutableStateOf("")

    /** Strong, and typed the same both times. */
    val valid get() =
        Passwords.strength(a) == Passwords.Strength.STRONG && a == b
}
