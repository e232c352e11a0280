package org.zalvotix.vault.core

import java.io.IOException

// Rotates the shared password on every server. The next password is
// written to the keyring's next slot BEFORE the change is sent; it is
// promoted once a fresh login confirms it, and the slot is cleared
// again when the change fails.
class ChangeAll(
    private val keyring: Keyring,
    private val vault: (ConnServer) -> ServerVault,
    private val progress: (String, ChangeState) -> Unit = { _, _ -> },
) {
    private fun doChange(s: ConnServer, old: String, s1: String): ChangeState {
        val vault = vault(s)
        // An IOException while opening counts as transient, so the change waits instead of
        // failing.
        val open = try {
            vault.open(old)
        } catch (_: IOException) {
            return ChangeState.WAITING
        }
        // Offline, unreachable or WrongOnCopy results wait. Any other non-online result fails
        // before a change is sent.
        when (open) {
            is Open.Online -> Unit
            is Open.Offline, is Open.Unreachable, is Open.WrongOnCopy -> return ChangeState.WAITING
            else -> return ChangeState.FAILED
        }
        // The checksum is read before the change so the fresh session can show it opened the same
        // vault.
        val sum = try {
            vault.checksum()
        } catch (_: IOException) {
            return ChangeState.WAITING
        }
        try {
            vault.changePassword(old, s1)
        } catch (_: IOException) {
            return ChangeState.WAITING
        } catch (_: Exception) {
            return ChangeState.FAILED
        }
        // Confirm with a fresh session that the new password opens
        // the same vault.
        val fresh = vault(s)
        // An IOException here waits without clearing the next slot: the change may already have
        // applied, and resume can try the new password.
        val done = try {
            fresh.open(s1) is Open.Online && fresh.checksum() == sum
        } catch (_: IOException) {
            return ChangeState.WAITING
        }
        if (done) {
            keyring.promote(s.id)
            return ChangeState.CHANGED
        }
        // The new password could not be confirmed: try to restore the
        // old one and report the failure, or wait if the restore fails too.
        val restored = runCatching { vault.changePassword(s1, old) }.isSuccess
        return if (restored) ChangeState.FAILED else ChangeState.WAITING
    }

    // Move one server. Write the next password down first, then send
    // the move; on explicit failure clear the next password again.
    fun changeOne(serverId: String, newPassword: String): ChangeState {
        val s = keyring.server(serverId) ?: return ChangeState.FAILED
        val old = s.password ?: return ChangeState.FAILED
        progress(serverId, ChangeState.CHANGING)
        // The next password is stored before anything is sent, so an interrupted change can still
        // be finished by resume.
        keyring.setNext(serverId, newPassword)
        val r = doChange(s, old, newPassword)
        // Only FAILED clears the slot. WAITING keeps it so resume can try the new password first.
        if (r == ChangeState.FAILED) keyring.setNext(serverId, null)
        progress(serverId, r)
        return r
    }

    fun run(newPassword: (ConnServer) -> String): ChangeReport {
        var done = 0;
        var waiting = 0;
        var failed = 0
        // Servers marked separate and servers with no password are left out.
        val servers = keyring.servers.filter { !it.separate && it.password != null }
        for (s in servers) {
            // CHANGED and WAITING are counted by name. Every other state is counted as failed.
            when (changeOne(s.id, newPassword(s))) {
                ChangeState.CHANGED -> done++
                ChangeState.WAITING -> waiting++
                else -> failed++
            }
        }
        return ChangeReport(done, waiting, failed)
    }

    // Finishes a change left pending: the written-down next password
    // is tried first.
    fun resume(serverId: String): ChangeState {
        val s = keyring.server(serverId) ?: return ChangeState.FAILED
        // No next password written down: nothing is pending.
        val nxt = s.next ?: return ChangeState.CHANGED
        val vault = vault(s)
        val open = try {
            vault.open(nxt)
        } catch (_: IOException) {
            return ChangeState.WAITING
        }
        if (open is Open.Online) {
            // The next password already works: promote it.
            keyring.promote(serverId)
            progress(serverId, ChangeState.CHANGED)
            return ChangeState.CHANGED
        }
        // Offline or unreachable: try again later.
        if (open is Open.Offline || open is Open.Unreachable) return ChangeState.WAITING
        // The written-down next password never worked: retry the move
        // from the current password.
        val old = s.password ?: return ChangeState.FAILED
        val r = doChange(s, old, nxt)
        if (r == ChangeState.FAILED) keyring.setNext(serverId, null)
        progress(serverId, r)
        return r
    }
}
