package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.AlertKind

class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
    private val keys: ManagedKeys,
    private var restartPollMs: Long,
    private var vaultPatienceMs: Long,
) {
    private var bringToFront: (() -> Unit)? = null
    private val servers: SnapshotStateList<Server> = mutableStateListOf()
    private val expectedOffline = HashSet<String>()

    /** Asks for confirmation before acting on [s]. */
    fun askOvh(s: Server, kind: QuickKind) {
        quickDialog = QuickDialog(kind, s.id)
    }

    /**
     * Confirm the restart asked for in [askOvh]. With [skipVault] it does not wait for
     * LibreVault or for a disk password.
     */
    fun confirmRestart(s: Server, skipVault: Boolean = false) { quickDialog = null; startRestart(s, force = false, skipVault = skipVault) }

    /**
     * Restart [s] with force, keeping the skip-vault choice of an open panel for the
     * same server.
     */
    fun restartAnyway(s: Server) {
        // Takes the skip choice only from a panel for this same server; a panel for any other
        // server gives false.
        val skip = (restartPanel?.takeIf { it.serverId == s.id })?.skipVault == true
        startRestart(s, force = true, skipVault = skip)
    }

    /** Tell the open restart of [s] to stop waiting for LibreVault. */
    fun restartWithoutVault(s: Server) {
        restartPanel?.takeIf { it.serverId == s.id }?.skipVault = true
    }

    /**
     * Dismiss an open restart panel and stop expecting its server to be offline.
     */
    fun closeRestart() {
        // Closed is set before the reference is dropped, because a running wait loop still holds
        // the panel and stops only by reading this flag.
        restartPanel?.closed = true
        restartPanel?.serverId?.let { expectedOffline.remove(it) }
        restartPanel = null
    }

    /**
     * Whether a key that unlocks this server's disk is known: from its pairing, from its
     * stored unlock key fingerprint, or from a backup server.
     */
    fun unlockKeyHeld(s: Server): Boolean =
        s.paired?.keyInUnlock == true || s.unlockKeyFp != null ||
            backupServers.unlockKey(s) == BackupServerHub.UnlockKey.HAS

    /**
     * How a restart of [s] would go: whether its disk is encrypted, and what unlocking it
     * would be missing. A server not known to be encrypted gets all false.
     */
    fun restartReadiness(s: Server): RestartReadiness {
        val paired = s.paired?.diskUnlock == true
        val tracked = s.unlock != null || paired || "encrypt" in s.madeHere || backupServers.encrypted(s)
        // A server not known to be encrypted reports no missing key or password.
        if (!tracked) return RestartReadiness(false, false, false, false)
        val noKeyHeld = !unlockKeyHeld(s)
        val nothingToUnlockWith = !secretsAvailable
        val diskPasswordMissing =
            nothingToUnlockWith || (!savedUnlock(s) && diskPasswordAbsent(s))
        return RestartReadiness(true, noKeyHeld, diskPasswordMissing, nothingToUnlockWith)
    }

    private fun startRestart(s: Server, force: Boolean, skipVault: Boolean = false) {
        // Marks any earlier panel closed so its coroutine sees closed on the next poll and returns
        // false instead of acting on a replaced restart.
        restartPanel?.closed = true
        val phase = RestartPanel(s.id, s.unlock != null,
            { p.now() },
            canOneTapUnlock(s))
        phase.skipVault = skipVault
        restartPanel = phase
        if (pageServer?.id == s.id) section = ServerSection.OVERVIEW
        p.log("restart ${s.name}: started${if (force) " (anyway)" else ""}")
        jobNote(s, "restart", "Restarting ${s.name}", "This takes a minute or two.", ongoing = true)
        scope.launch {
            // Wait for LibreVault's key and the disk password before anything reboots.
            if (!managedKeyReady(s, phase)) return@launch
            // Order matters: the managed key comes first. When vaultFirst holds, the &&
            // short-circuits, so the disk-password wait is skipped rather than run against locked
            // secrets.
            if (!vaultFirst(s, phase) && !diskPasswordReady(s, phase)) return@launch
        }
    }

    private fun fail(phase: RestartPanel, text: String) {
        phase.phase = RestartPhase.FAILED
        phase.message = text
        phase.failCurrent()
        expectedOffline.remove(phase.serverId)
        val server = servers.firstOrNull { it.id == phase.serverId }
        p.log("restart ${server?.name ?: phase.serverId}: failed: $text")
        // Post the failure as a task notice that opens the server when tapped.
        server?.let {
            // getOrNull makes an out-of-range unlockStep count as a restart failure, not an unlock
            // failure.
            val unlocking = phase.steps.getOrNull(phase.unlockStep)?.state == JobStep.FAILED
            val verb = if (unlocking) "Couldn't unlock" else "Couldn't restart"
            // Trailing periods of text are dropped so the title doesn't end in one.
            jobNote(it, "restart", "$verb ${it.name}: ${text.trimEnd('.')}",
                "Tap to open ${it.name}.", ongoing = false,
                actionLabel = "Open", onAction = { focus(it.id) })
        }
    }

    /**
     * Post a task notice for [s] -- except when the user has switched notifications off, or
     * turned TASK notices off, in Settings, or has paused notices.
     */
    internal fun jobNote(s: Server, key: String, title: String, body: String = "",
                        ongoing: Boolean = false, actionLabel: String? = null,
                        onAction: (() -> Unit)? = null, route: String? = null) {
        if (!settings.notifications ||
            AlertKind.TASK.key in settings.notifyOff) {
            p.log("notification not shown (switched off in Settings): $title")
            return
        }
        notices.expireIfDue()
        if (notices.paused) { p.log("notification not shown (paused): $title"); return }
        // A tap on the notice opens the server's page unless another route is given.
        NotifyRoute.setNext(route ?: "server:${s.id}")
        try {
            p.notifier.notifyTask("job:${s.id}:$key", title, body,
                ongoing, actionLabel, onAction)
        } finally { NotifyRoute.setNext(null) }
    }

    private fun vaultFirst(s: Server, phase: RestartPanel): Boolean =
        !phase.skipVault && s.unlock != null && restartReadiness(s).encrypted &&
            secrets.status == SecretsStatus.LOCKED

    /**
     * Wait until the managed key for [s] is on this device, asking LibreVault for it and
     * polling until [vaultPatienceMs] has passed.
     */
    private suspend fun managedKeyReady(s: Server, panel: RestartPanel): Boolean {
        // Ready needs both the key loaded and its public key file present on this device.
        fun ready(): Boolean = keys.load(s) && p.local.exists(keys.pubPath(s))

        // A server without a key fingerprint needs no managed key, so there is nothing to wait
        // for.
        if (s.keyFp == null) return true
        if (withContext(p.io) { ready() }) return true
        panel.waitingKey = true
        panel.phase = RestartPhase.WAITING_VAULT
        panel.vaultLocked = true
        p.log("restart ${s.name}: waiting for LibreVault to hand over its key")
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        while (true) {
            if (panel.closed) return false
            if (withContext(p.io) { ready() }) {
                panel.waitingKey = false
                panel.vaultLocked = false
                panel.phase = RestartPhase.CHECKING
                return true
            }
            // The test is strictly greater, so with 500 ms polls and 2000 ms patience, ready()
            // runs at 0, 500, 1000, 1500, 2000 and 2500 ms before giving up.
            if (waited > vaultPatienceMs) break
            delay(restartPollMs)
            waited += restartPollMs
        }
        // The waiting flags are cleared before fail so the panel shows the failure rather than a
        // vault wait.
        panel.waitingKey = false
        panel.vaultLocked = false
        fail(panel,
            "It didn't restart. LibreVault wasn't allowed to give ${Brand.name} the key for " +
                "${s.name}, so no login was tried. Nothing was changed.")
        return false
    }

    /**
     * Wait until the disk password of an encrypted [s] is available, polling until
     * [vaultPatienceMs] has passed.
     */
    private suspend fun diskPasswordReady(s: Server, panel: RestartPanel): Boolean {
        fun missing(): Boolean =
            !panel.skipVault && restartReadiness(s).encrypted && secretsAvailable &&
                !savedUnlock(s) && diskPasswordAbsent(s)

        // missing() is re-evaluated on every poll, so restartWithoutVault setting skipVault, or
        // the password being saved, ends the wait with success.
        if (!missing()) return true
        panel.needsDiskPassword = true
        p.log("restart ${s.name}: its disk password isn't saved, asking before any reboot")
        var waited = 0L
        while (missing()) {
            if (panel.closed) return false
            // Same timing as the key wait: the limit is exceeded only once waited passes
            // vaultPatienceMs, so the last poll lands one interval beyond it.
            if (waited > vaultPatienceMs) {
                panel.needsDiskPassword = false
                fail(panel, "It didn't restart. ${s.name}'s disk password wasn't saved, so nothing was changed.")
                return false
            }
            delay(restartPollMs)
            waited += restartPollMs
        }
        panel.needsDiskPassword = false
        return true
    }
}
