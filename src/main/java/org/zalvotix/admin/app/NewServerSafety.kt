package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind

/**
 * The safety step of the new-server wizard: the SSH key for the new servers
 * and how their disks are locked.
 */
class NewServerSafety(private val c: Controller) {

    /** Marker recorded on a server once disk encryption has started. */
    companion object {
        const val ENCRYPT_STARTED = "encrypt-started"
    }

    var disk by mutableStateOf(
        if (c.secretsAvailable) DiskChoice.SAVED else DiskChoice.OWN)

    /** The disk password: typed for [DiskChoice.OWN], generated for [DiskChoice.SAVED]. */
    var password by mutableStateOf("")
    var again by mutableStateOf("")

    /**
     * Id of the server whose disk password was saved to the vault but is not
     * yet settled; [abandon] removes it again unless encryption has started.
     */
    var pendingItem by mutableStateOf<String?>(null)
        private set

    /** Clears the step's state, dropping any saved password no disk was locked with. */
    fun reset() {
        abandon()
        disk = if (c.secretsAvailable) DiskChoice.SAVED else DiskChoice.OWN
        password = ""
        again = ""
        savedToKeeper = false
        keyReady = false
        busy = false
        error = ""
    }

    /**
     * Removes the pending password from the vault, unless the wizard is
     * encrypting or the server has already started encryption.
     */
    fun abandon() {
        val item = pendingItem ?: return
        // Cleared before the checks below, so each saved password is handled at most once, even
        // when it is kept.
        pendingItem = null
        // While encryption runs, the saved password is in use and must stay in the vault.
        if (c.wizard.encPhase != Phase.IDLE) return
        val server = c.servers.firstOrNull { it.id == item }
        // The disk may already be locked with this password, so removing it would lose the only
        // copy.
        if (server?.madeHere?.contains(ENCRYPT_STARTED) == true) return
        // A failed removal is ignored, so reset still goes on.
        runCatching {
            c.secrets.remove(SecretKind.DISK_PASSWORD, item)
            c.secretsRev++
        }
    }

    /** Marks the server as having started encryption; its password is no longer pending. */
    fun started(serverId: String) {
        c.markMade(serverId, ENCRYPT_STARTED)
        if (pendingItem == serverId) pendingItem = null
    }

    /** Stops tracking the pending password. */
    fun confirmed() {
        pendingItem = null
    }

    var savedToKeeper by mutableStateOf(false)

    /** A key is ready for every new server (bring-your-own, or a made-here one). */
    var keyReady by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")

    val keeperOk get() = c.secretsAvailable

    /** Whether the provider can encrypt at all (it has a rescue system). */
    val canEncrypt get() = c.wizard.hub.provider.hasRescue

    /** The disk password to use, or null when disks stay unencrypted. */
    fun diskPassword(): String? =
        if (canEncrypt && disk != DiskChoice.NONE && password.isNotBlank()) password else null

    /**
     * Rejects an empty password, a mismatch with the repeat field and a password rated too short.
     */
    fun ownOk() = password.isNotEmpty() && password == again &&
            PasswordStrength.of(password) != PasswordStrength.Strength.TOO_SHORT

    /** Whether the step is complete. */
    fun ready(): Boolean {
        if (!keyReady) return false
        if (!canEncrypt || disk == DiskChoice.NONE) return true
        return when (disk) {
            // A saved password must already be in the vault.
            DiskChoice.SAVED -> password.isNotBlank() && savedToKeeper
            DiskChoice.OWN -> ownOk()
            DiskChoice.NONE -> true
        }
    }

    /** A freshly generated disk password. */
    fun newDiskPassword(): String = c.keyHealth.newPassword()

    /** Get the key ready — and, for a saved password, write it to the keeper NOW. */
    suspend fun prepare() {
        // Stops a second prepare from running alongside the first one.
        if (busy) return
        busy = true
        error = ""
        try {
            if (!keyReady) prepareKey()
            // Runs when the key is ready or the key step stopped without an error; a failed key
            // step skips saving the disk password.
            if (keyReady || error.isBlank()) prepareDisk()
        } finally {
            busy = false
        }
    }

    private suspend fun prepareKey() {
        val w = c.wizard
        val s = w.server ?: return
        // Without per-server keys or a vault, use a key already on this computer.
        if (!c.p.device.perServerKeys || !c.secretsAvailable) {
            if (w.keys.isEmpty()) w.loadKeys()
            if (w.key == null) {
                error = "No SSH key found on this computer. Make one, or turn on your SSH agent."
                return
            }
            keyReady = true
            return
        }
        // Reuses an existing key. On creation, generate yields null on success or an error
        // message.
        val generated = withContext(c.p.io) {
            if (c.keys.exists(s)) null else c.keys.generate(s)
        }
        val line = c.keys.publicLine(s)
        // A key that exists but whose public line can't be read is also an error.
        if (generated != null || line == null) {
            error = generated ?: "The key could not be read."
            return
        }
        val made = KeyChoice("Made by ${Brand.name}", line, null, false)
        // Drops any entry with the same public line, so the list never shows the key twice.
        w.keys = w.keys.filter { it.line != line } + made
        w.key = made
        keyReady = true
    }

    fun prepareDisk() {
        val w = c.wizard
        val s = w.server ?: return
        // savedToKeeper keeps the password from being written more than once.
        if (!canEncrypt || disk != DiskChoice.SAVED || savedToKeeper) return
        if (!c.secretsAvailable) {
            error = LibreVaultNeeded.line(c.secrets.status)
            return
        }
        // Keeps a typed or earlier generated password and makes one only when blank.
        if (password.isBlank()) password = newDiskPassword()
        if (c.secrets.save(SecretKind.DISK_PASSWORD, s.id, password)) {
            c.secretsRev++
            pendingItem = s.id
            savedToKeeper = true
        } else {
            error = LibreVaultNeeded.line(c.secrets.status)
        }
    }
}
