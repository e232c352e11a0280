package org.zalvotix.vault.core

/** A LibreBackup enrolment link: its origin, one-time code, pinned host key and name. */
class BackupLink(val origin: String, val code: String, val hostKey: String, val name: String) {
    // The code is a secret: it stays out of logs.
    override fun toString() = "BackupLink($origin, $name)"
}
