/*
 * A fixed set of filing groups, each with a stored code and a display title.
 */
package org.zalvotix.vault.core

/** The group a secret is filed under. */
enum class SysGroup(val code: String, val title: String) {
    ACCESS("access", "Server access"),
    HOSTING("hosting", "Hosting and DNS"),
    BACKUPS("backups", "Backups"),
    BACKUP_PASSWORDS("backup-passwords", "Backup passwords"),
    STORAGE("storage", "Storage and companies"),
    VPN("vpn", "VPN"),
    SETTINGS("settings", "Settings");

    companion object {
        /**
         * Lookup by code; an unknown or null code gives null.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code }
    }
}
