package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val keys: ManagedKeys,
) {
    // Brings the window to the front while LibreVault waits for the user.
    var bringToFront: (() -> Unit)? = null

    // The password of the unlock in progress, wiped by wipePending().
    internal var pendingSecret: CharArray? = null

    // An unlock to retry once LibreVault is open, and until when.
    private var retryAfterUnlock: (() -> Unit)? = null
    private var retryAfterUnlockAt: Long = 0L
    private var unlockJob: Job? = null

    // Servers for which LibreVault was already asked to be opened.
    private val unlockVaultAsked = HashSet<String>()

    // How often an unlock polls for its key while waiting.
    var unlockKeyPollMs: Long = 1_000

    // How long to wait for LibreVault's key when no ssh config alias has one.
    var unlockKeyPatienceMs: Long = 120_000

    // How long to wait for LibreVault's key when an ssh config alias has one
    // to fall back on.
    var unlockKeyGraceMs: Long = 20_000

    internal fun submitWith(s: Server, panel: UnlockPanel, typed: String, saved: String?) {
        platform.log("unlock ${s.name}: LibreVault answered (password=${saved != null}, " +
                "status=${secrets.status})")
        // This comes before the locked-vault check, so a vault already waiting for approval is not
        // asked to open again.
        if (typed.isEmpty() && saved == null && vaultApprovalWaiting) {
            panel.phase = UnlockPhase.FAILED
            panel.message = if (secrets.status == SecretsStatus.AVAILABLE) {
                "Allow ${Brand.name} in LibreVault to continue."
            } else {
                "Unlock LibreVault to continue."
            }
            waitForVaultApproval { submitUnlock(s, typed) }
            return
        }
        // No password and the vault is locked: ask to open it, then try again.
        if (typed.isEmpty() && saved == null && secrets.status == SecretsStatus.LOCKED) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue."
            LibreVaultNeeded.unlockThen(this) { submitUnlock(s, typed) }
            return
        }
        // A password is saved but LibreVault didn't give it: retry once the
        // vault is open.
        if (typed.isEmpty() && saved == null && savedUnlock(s)) {
            platform.log(
                "unlock ${s.name}: LibreVault gave no password, waiting for it to be unlocked",
            )
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue. The saved password is used as soon as it is open."
            retryAfterUnlock = { submitUnlock(s, typed) }
            retryAfterUnlockAt = platform.now() + 20_000
            // Ask to open the vault only once per server.
            if (unlockVaultAsked.add(s.id)) {
                LibreVaultNeeded.unlock(this)
            }
            return
        }
        if (typed.isEmpty() && saved == null) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Type the disk password first."
            return
        }
        // Cleared so that a later unlock without a password asks to open the vault again.
        unlockVaultAsked.remove(s.id)
        // A saved password wins over a typed one.
        startUnlock(s, panel, (saved ?: typed).toCharArray())
    }

    // The user accepts the unlock address's key: trust it, then do what they
    // asked for.
    fun trustUnlockKey(s: Server) {
        // Only a panel for this server that is still showing a new key is acted on, so a stale
        // click does nothing.
        val panel = unlockPanel?.takeIf { it.serverId == s.id && it.phase == UnlockPhase.NEW_KEY } ?: return
        val secret = pendingSecret
        // A null secret means it was already wiped; blank key lines leave nothing to trust.
        if (secret == null || panel.keyLines.isBlank()) {
            panel.phase = UnlockPhase.ASK
            panel.message = "Type the password again."
            return
        }
        try {
            // trimEnd plus one newline makes the entry end with exactly one line break.
            platform.local.appendPrivate(platform.launcher.knownHostsUnlockPath(), panel.keyLines.trimEnd() + "\n")
        } catch (e: Exception) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Couldn't save the server's key."
            // The unlock won't run, so the held password is dropped here.
            wipePending()
            return
        }
        startUnlock(s, panel, secret)
    }

    // The user refuses: drop the password, keep nothing.
    fun refuseUnlockKey(s: Server) {
        // This runs before the panel lookup, so the password is dropped even when the panel is
        // gone.
        wipePending()
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        panel.phase = UnlockPhase.ASK
        panel.message = ""
    }

    /** Holds the password and starts the unlock in the background. */
    private fun startUnlock(s: Server, panel: UnlockPanel, secret: CharArray) {
        // trustUnlockKey passes pendingSecret itself; wiping it here would zero the very password
        // about to be used, so only a different, older secret is wiped.
        if (pendingSecret !== secret) {
            wipePending()
        }
        pendingSecret = secret
        panel.phase = UnlockPhase.CONNECTING
        panel.message = ""
        platform.log("unlock ${s.name}: starting")
        unlockJob = scope.launch { runUnlock(s, panel, secret) }
    }

    /** The message for an unlock address that refused the key: the user's own
     *  SSH key when the server has no key of its own, otherwise the server's. */
    internal fun unlockKeyRefusedText(s: Server): String =
        if (s.keyFp == null && s.unlockKeyFp == null) {
            "The unlock address didn't accept your SSH key. Unlock your SSH key, then press Unlock again."
        } else {
            "The unlock address didn't accept ${s.name}'s key. ${LibreVaultNeeded.keyLine(secrets.status)}"
        }

    /** Shows a failed unlock. */
    private fun failUnlock(panel: UnlockPanel, text: String, phase: UnlockPhase = UnlockPhase.FAILED) {
        panel.phase = phase
        panel.message = text
    }

    /** The first host alias in the user's ssh config that routes to the unlock
     *  address and whose identity file exists on this computer, or null. */
    internal fun unlockFileAlias(s: Server): String? {
        val unlock = s.unlock ?: return null
        val host = unlock.host?.takeIf { it.isNotBlank() } ?: return null
        val home = platform.local.home()
        return hosts
            .firstOrNull {
                it.hostName == host &&
                    (it.port ?: 22) == unlock.port &&
                    it.identityFile?.replaceFirst("~", home)?.let(platform.local::exists) == true
            }?.primary
    }

    /** The server to unlock with a key the agent can use. Waits for LibreVault
     *  to hand its key over when the agent doesn't hold it yet; null when the
     *  panel is closed or no key came. */
    private suspend fun unlockServerFor(s: Server, panel: UnlockPanel): Server? {
        // Whether the server's key loads and the agent holds it.
        fun have(server: Server): Boolean = keys.load(server) && keys.inAgent(server)

        // Without a server key the user's own SSH key is used, so there is nothing to wait for.
        if (s.keyFp == null && s.unlockKeyFp == null) return s
        // The key may already be in the agent.
        if (withContext(platform.io) { have(s) }) return s

        // An ssh config alias whose key reaches the unlock address, to fall
        // back on when LibreVault hands nothing over.
        val fileAlias = unlockFileAlias(s)
        platform.log("unlock ${s.name}: waiting for LibreVault to hand over its key")
        panel.phase = UnlockPhase.CONNECTING
        panel.message = "Waiting for you to allow it in LibreVault"
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        // With an ssh config alias to fall back on, the wait is shorter, since giving up still
        // leaves a way in.
        val patience = if (fileAlias != null) unlockKeyGraceMs else unlockKeyPatienceMs
        // The check runs before each delay and once more at the end, so a 20_000 ms patience with
        // 1_000 ms polls makes 21 checks over about 20 seconds.
        while (waited <= patience) {
            if (panel.closed) return null
            if (withContext(platform.io) { have(s) }) {
                panel.message = ""
                return s
            }
            delay(unlockKeyPollMs)
            waited += unlockKeyPollMs
        }
        // No key came: use the ssh config alias's key, if there is one.
        panel.message = ""
        fileAlias?.let { alias ->
            platform.log("unlock ${s.name}: using the key of ssh name $alias")
            // fileAlias is only non-null when s.unlock is set, so this never throws.
            val unlock = checkNotNull(s.unlock)
            // Swapping sshHost for the alias makes the connection use that alias's identity file.
            return s.copy(unlock = unlock.copy(sshHost = alias))
        }
        failUnlock(panel, LibreVaultNeeded.keyLine(secrets.status))
        return null
    }
}
