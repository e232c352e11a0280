package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind

/**
 * SIGNIN and SPARE both map to Kind.SERVER_KEY, so tell them apart by code, not by kind.
 */
enum class CliKind(val code: String, val kind: Kind, val title: String) {
    DISK("disk", Kind.DISK, "Disk unlock password"),
    ROOT("root", Kind.ROOT, "Root password"),
    SIGNIN("signin", Kind.SERVER_KEY, "Sign-in key"),
    // Backup sign-in identity, kept apart from SIGNIN.
    SPARE("spare", Kind.SERVER_KEY, "Spare sign-in key");

    /** A sign-in key, not a password. */
    val isKey: Boolean get() = this == SIGNIN || this == SPARE

    companion object {
        /**
         * For example "disk|root|signin|spare".
         */
        val WORDS = entries.joinToString("|") { it.code }
        /**
         * Input is trimmed and lowercased, so " Root " gives ROOT. Null or an unknown code gives
         * null.
         */
        fun of(code: String?): CliKind? = entries.find { it.code == code?.trim()?.lowercase() }
    }
}
