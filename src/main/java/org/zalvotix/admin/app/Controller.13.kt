package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.SshMode

class Controller(private val platform: Platform) {

    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    /** Demo mode: the vault gates below never apply. */
    private var demo = false
    @Volatile internal var gating = false
    @Volatile internal var wakeChecks = false

    private val reach = mutableStateMapOf<String, Reach>()
    private val sshMode = mutableStateMapOf<String, SshMode>()
    private val lastFull = HashMap<String, Long>()   // when the last full round ran
    private val factSig = HashMap<String, String>()  // the round's inputs last seen (reach|ssh|secrets)
    private val factRuns = mutableStateMapOf<String, Int>()  // completed runs since the last input change
    // when a server's facts were last confirmed while it was online
    val lastGoodAt = mutableStateMapOf<String, Long>()

    var lockedStartSkipped by mutableStateOf(false)
    var vaultEverOpen by mutableStateOf(false)

    fun factRunsOf(id: String): Int = factRuns[id] ?: 0

    /**
     * Zero makes the last full round look as old as possible.
     */
    internal fun fullNext(id: String) {
        lastFull[id] = 0L
    }

    /**
     * All per-server fact state goes together so a re-added id starts from zero runs.
     */
    internal fun forgetFacts(id: String) {
        lastFull.remove(id)
        factSig.remove(id)
        factRuns.remove(id)
        lastGoodAt.remove(id)
        reach.remove(id)
        sshMode.remove(id)
    }

    internal fun noteFacts(s: Server) {
        // Any change in reach, SSH mode or secrets status restarts the count at 1, so runs only
        // count rounds that saw the same inputs.
        val sig = "${reach[s.id]}|${sshMode[s.id]}|${platform.serverSecrets.status}"
        if (factSig[s.id] == sig) {
            factRuns[s.id] = (factRuns[s.id] ?: 0) + 1
        } else {
            factSig[s.id] = sig
            factRuns[s.id] = 1
        }
        // Confirmed facts for a server that is offline or unknown leave lastGoodAt unchanged.
        if (factsConfirmed(s) && reach[s.id] == Reach.ONLINE) {
            lastGoodAt[s.id] = platform.now()
        }
    }

    fun vaultPaused(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = platform.serverSecrets as? LibreVaultSecrets ?: return false
        // A secrets backend other than LibreVault never pauses checks.
        return !secrets.everAnswered || secrets.lockedFirm || secrets.openingHold
    }

    fun vaultOpening(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = platform.serverSecrets as? LibreVaultSecrets ?: return false
        // Unlike vaultPaused, this is true only while opening after an answer, not when never
        // answered or firmly locked.
        return secrets.everAnswered && !secrets.lockedFirm && secrets.openingHold
    }

    fun vaultPausedLine(): String =
        if (vaultOpening()) "Checks start when LibreVault has opened your vaults"
        else "Checks are paused until LibreVault is unlocked"

    fun vaultLocked(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = platform.serverSecrets as? LibreVaultSecrets
        return secrets != null && secrets.lockedFirm
    }

    /**
     * The start screen yields to the bar once the vault has opened or the screen was skipped, and
     * waits for the intro and terms.
     */
    val vaultStartScreen: Boolean
        get() = vaultLocked() && !vaultEverOpen && !lockedStartSkipped && introStage == IntroStage.NONE && !termsGate

    val vaultBar: Boolean
        get() = vaultLocked() && (vaultEverOpen || lockedStartSkipped)

    fun factsConfirmed(s: Server): Boolean {
        // With gating off, every server counts as confirmed at once.
        if (!gating) return true
        if (vaultPaused()) return false
        if (health.doc(s)?.quiet?.updating == true) return false
        val reach = this.reach[s.id] ?: return false
        if (reach == Reach.CHECKING) return false
        val runs = factRuns[s.id] ?: 0
        if (runs < 1) return false
        // Unreachable or vault-waiting servers are confirmed without an SSH result, since no SSH
        // probe can be expected from them.
        if (reach != Reach.UNREACHABLE && reach != Reach.WAITING_UNLOCK && hasSsh(s)) {
            val mode = sshMode[s.id] ?: return false
            // a failing SSH probe needs a second run before it counts
            if (mode != SshMode.OK && runs < 2) return false
        }
        return true
    }
}
