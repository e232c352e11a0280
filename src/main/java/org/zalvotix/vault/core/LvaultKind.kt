/*
 * Lists the three kinds of copy, whose codes go into both the clear header and the sealed
 * contents.
 */
package org.zalvotix.vault.core

/** Which parts a copy holds */
enum class LvaultKind(val code: String, val words: String) {
    KEYRING("keyring", "Your LibreVault Keyring"),
    VAULTS("vaults", "The contents of your vaults"),
    BOTH("both", "Your Keyring and the contents of your vaults");

    companion object {
        /**
         * Gives null for a null or unknown code, which open treats as a damaged file.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code }
    }
}
