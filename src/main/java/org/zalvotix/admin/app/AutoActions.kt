package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus

// Single automated setup steps for one server. Each step returns null when it is done or
// does not apply, or a message saying what went wrong.
open class AutoActions(private val c: Controller) {

    /**
     * Whether this device's public key proves that it can log in to [s].
     */
    open suspend fun loginWorks(s: Server): Boolean = withContext(c.p.io) {
        // Without a device public key the answer is false, and the server is never asked.
        val who = c.enroll.deviceWhoPublic()
        who != null && c.enroll.proves(s, who)
    }

    /**
     * Get this device logging in to [s], unless it already does, then make sure a server
     * key is kept for it.
     */
    open suspend fun login(s: Server): String? {
        if (!loginWorks(s)) {
            // An unpaired server gets the device key through a login; a paired one gets the phone
            // key.
            val step = if (s.paired == null) c.enroll.addDeviceKeyOverLogin(s)
                       else c.pair.addPhoneKey(s)
            if (step != null) return step
            // Retry a few times, a second apart, before giving up on the new key.
            var n = 0
            while (!loginWorks(s) && n < 3) { c.p.sleep(1_000L); n++ }
            if (!loginWorks(s)) return "${s.name} didn't accept this device's key yet."
        }
        // Prefer the controller's current copy of this server.
        val fresh = c.servers.firstOrNull { it.id == s.id } ?: s
        // Without a secrets store no server key can be kept, so the step counts as done once login
        // works.
        if (c.secrets.status == SecretsStatus.NOT_INSTALLED) return null
        return when (c.enroll.keptKey(fresh)) {
            EnrollHub.KeptKey.HELD -> null // key already held
            EnrollHub.KeptKey.UNREADABLE -> c.enroll.waitingForKey()
            EnrollHub.KeptKey.NONE -> c.enroll.ensureServerKey(
                fresh,
                byTap = true,
                force = true,
            )
        }
    }

    /**
     * This is the kept-key part of login, but it runs without checking that login works or that
     * secrets are installed.
     */
    open suspend fun spareKey(s: Server): String? {
        val fresh = c.servers.firstOrNull { it.id == s.id } ?: s
        return when (c.enroll.keptKey(fresh)) {
            EnrollHub.KeptKey.HELD -> null
            EnrollHub.KeptKey.UNREADABLE -> c.enroll.waitingForKey()
            EnrollHub.KeptKey.NONE -> c.enroll.ensureServerKey(
                fresh,
                byTap = true,
                force = true,
            )
        }
    }

    open suspend fun learnApps(s: Server) {
        // Failures are swallowed, so this step never reports an error.
        runCatching { c.checkAwait(s) }
    }

    open suspend fun libreVault(s: Server): String? {
        val installError = c.installAppQuiet(s, "librevault")
        if (installError != null) return installError
        // Refresh reachability, then the server's app list; failures here are ignored.
        runCatching { withContext(c.p.io) { c.pair.probe(s) } }
        learnApps(s)
        return null
    }

    open suspend fun standby(s: Server): String? = c.vaultCopy.keepAll(s)

    // An online backup server reachable over SSH with a known doc that [s] can join,
    // or null when [s] is a backup server itself, already has a source, or can't pair.
    internal fun backupToJoin(s: Server): Server? {
        if (c.backupServers.isBackupServer(s)) return null
        if (c.backupServers.sourceFor(s) != null) return null
        if (s.paired?.remoteBackup == true) return null
        if (c.caps.of(s)?.basic == true) return null
        // When several backup servers qualify, the first in the list wins.
        return c.backupServers.backupServers().firstOrNull { b ->
            c.hasSsh(b) && c.reach[b.id] == Reach.ONLINE &&
                c.backupServers.docs[b.id] != null
        }
    }

    /**
     * Pair [s] with a backup server to join, or null when there is none.
     */
    open suspend fun joinBackup(s: Server): String? {
        val renter = backupToJoin(s) ?: return null
        return c.offsite.pair(s, renter)
    }

    /**
     * Turn on root login for the paired person's account, unless it is primary or
     * already has it.
     */
    open suspend fun root(s: Server): String? {
        c.pair.loadAppPeople(s)
        val person = c.pair.appPeople[s.id]
            ?.firstOrNull { it.username == s.paired?.person } ?: return "${s.name} didn't list your account."
        if (person.primary || person.rootLogin) return null
        return c.pair.setRootLogin(s, person.id, true)
    }

    /**
     * Install the unlock key on [s], or wait for an unlock already pending.
     */
    open suspend fun unlock(s: Server): String? {
        // An unpaired backup server takes the unlock key directly, without the pairing flow.
        if (s.paired == null && c.backupServers.isBackupServer(s)) {
            return c.backupServers.installUnlockKey(s)
        }
        if (!c.pair.unlockPending.containsKey(s.id)) {
            val message = c.pair.addPhoneKey(s)
            if (message != null) return message
        }
        // Checked again because addPhoneKey may have finished without leaving an unlock pending.
        // The step then counts as done only if the unlock key is now held.
        if (!c.pair.unlockPending.containsKey(s.id)) {
            val fresh = c.servers.firstOrNull { it.id == s.id } ?: s
            if (c.unlockKeyHeld(fresh)) return null
            return c.pair.unlockFailed[s.id] ?: "${s.name} didn't add the unlock key."
        }
        return c.pair.awaitUnlock(s)
    }
}
