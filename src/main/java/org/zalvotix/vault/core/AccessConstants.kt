/*
 * Keeps two fixed message texts and a tries limit, seen from Java as members of class AccessKt.
 */
@file:JvmName("AccessKt")

package org.zalvotix.vault.core

internal const val HELP_LINE = "Find it on your Server passwords sheet"
internal const val FIXED_LINE = "Fixed: the LibreVault Keyring now has the new password"

internal const val MAX_TRIES = 3
