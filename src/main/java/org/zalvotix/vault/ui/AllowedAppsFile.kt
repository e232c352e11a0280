package org.zalvotix.vault.ui

import java.io.File
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.AllowedAppsWire
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.vault.core.PrivateFiles

/**
 * The VPN allowlist on disk. Every edit reads the whole list and saves it back
 * whole, under the same lock.
 */
class AllowedAppsFile(private val file: File) {

    @Synchronized
    fun all(): List<AllowedApp> =
        // an unreadable file is parsed as null rather than throwing
        AllowedAppsWire.parse(runCatching { file.readText() }.getOrNull())

    /**
     * Read, edit and save run under one lock on this instance, so two edits cannot overwrite each
     * other's change.
     */
    @Synchronized
    fun allow(c: Candidate, now: Long) {
        save(EditionAccess.allow(all(), c, now))
    }

    @Synchronized
    fun remove(key: String) {
        save(EditionAccess.remove(all(), key))
    }

    private fun save(list: List<AllowedApp>) {
        PrivateFiles.atomic(file, AllowedAppsWire.write(list))
    }
}
