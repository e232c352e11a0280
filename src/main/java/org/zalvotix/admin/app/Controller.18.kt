package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(
    private val p: Platform,
    private val pair: PairHub,
    private val ext: ExtHub,
    private var restartPollMs: Long,
    private var restartWaitMs: Long,
    private var vaultPatienceMs: Long,
    private var restartGraceMs: Long,
) {
    /** Brings the app's window to the front, when set. */
    private var bringToFront: (() -> Unit)? = null

    private val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()

    /** Servers that are expected to drop offline, so the drop isn't taken for an outage. */
    internal val expectedOffline = HashSet<String>()

    /**
     * Restarts a server: waits for its busy check, LibreVault and disk password,
     * then watches it go down and come back.
     */
    internal suspend fun restartFlow(server: Server, panel: RestartPanel, force: Boolean) {
        // The panel may be reused from an earlier attempt, so its phase, message and busy list are
        // reset before anything is checked.
        panel.phase = RestartPhase.CHECKING
        panel.message = ""
        panel.busy = emptyList()
        panel.go(0)
        if (!managedKeyReady(server, panel)) return
        if (!diskPasswordReady(server, panel)) return
        // Ask once if the server is doing anything worth interrupting.
        if (!force) {
            // This check runs only when not forced. A forced restart skips it and goes straight to
            // the LibreVault wait and the reboot.
            val (busyResult, busyError) = withContext(p.io) { checkBusy(server) }
            // The panel is checked again after every suspension, because the operator may have
            // closed it while the call was running.
            if (panel.closed) return   // operator closed or moved on, let it go quietly
            if (busyError != null) {
                fail(panel, "It didn't restart. $busyError Nothing was changed on ${server.name}.")
                return
            }
            // A missing result or a missing done marker is treated as "unknown", never as "idle".
            // The restart stops at BUSY and no reboot is sent.
            if (busyResult == null || !busyResult.out.orEmpty().contains("LIBREADMIN_BUSY_DONE")) {
                // The check didn't finish, so say so instead of pretending to have checked.
                panel.busy = listOf("!${Brand.name} couldn't check what ${server.name} is doing, so it can't tell whether a restart would interrupt anything")
                panel.phase = RestartPhase.BUSY
                p.log("restart ${server.name}: busy check gave no answer (exit ${busyResult?.exit})")
                return
            }
            // The markers are the answer here, not the exit code.
            val busyNow = busyResult!!.out.orEmpty().lines()
                .filter { it.startsWith("busy:") }
                .map { it.removePrefix("busy:").trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            if (busyNow.isNotEmpty()) {
                panel.busy = busyNow
                panel.phase = RestartPhase.BUSY
                p.log("restart ${server.name}: waiting, busy: ${busyNow.joinToString("; ")}")
                return
            }
        }
        // Don't send the reboot while LibreVault has to be unlocked first; wait for it.
        if (vaultFirst(server, panel)) {
            panel.phase = RestartPhase.WAITING_VAULT
            panel.vaultLocked = true
            p.log("restart ${server.name}: LibreVault is locked, waiting for it before restarting")
            jobNote(
                server,
                tag = "restart",
                title = "LibreVault is locked",
                detail = "Unlock it and ${server.name} restarts by itself.",
                urgent = true,
                label = "Unlock LibreVault",
                action = { openVaultUnlock(); bringToFront?.invoke() },
            )
            // Wait for it, but no longer than vaultPatienceMs.
            var vaultWaitMs = 0L
            // The limit is tested with `>` before the delay, so one extra poll runs. With 60000 ms
            // of patience and 2000 ms polls, it gives up at 62000 ms.
            while (vaultFirst(server, panel)) {
                if (panel.closed) return
                if (vaultWaitMs > vaultPatienceMs) {
                    panel.vaultLocked = false
                    fail(panel, "LibreVault wasn't unlocked, so ${server.name} was not restarted.")
                    return
                }
                delay(restartPollMs)
                vaultWaitMs += restartPollMs
            }
            panel.vaultLocked = false
            if (panel.closed) return
            p.log("restart ${server.name}: LibreVault answers, going on")
        }
        panel.phase = RestartPhase.SENDING
        panel.go(1)
        val (rebootResult, rebootError) = withContext(p.io) { sendReboot(server) }
        if (panel.closed) return
        if (rebootError != null) {
            fail(panel, "It didn't restart. $rebootError Nothing was changed on ${server.name}.")
            return
        }
        val out = rebootResult?.out.orEmpty()
        val err = rebootResult?.err.orEmpty()
        // Catch common sudo problems and name them.
        if ("password is required" in (out + err).lowercase(Locale.ROOT) ||
            "not in the sudoers" in (out + err).lowercase(Locale.ROOT) ||
            "sudo: command not found" in (out + err).lowercase(Locale.ROOT)) {
            fail(panel, "This login can't restart the server without a password. Use a root login, or allow `systemctl reboot` with sudo.")
            return
        }
        // Exit 255 is not taken as a refusal. Whether the reboot really happened is decided by the
        // down-and-up watch below.
        if (rebootResult != null && rebootResult.exit != 0 && rebootResult.exit != 255) {
            val lastLine = rebootResult.err.orEmpty().lines().lastOrNull { it.isNotBlank() }
            // Only the last non-blank stderr line is shown, cut to 120 characters. If stderr is
            // empty, the exit code is shown instead.
            fail(panel, "The server refused to restart (${(lastLine ?: "exit ${rebootResult.exit}").take(120)}).")
            return
        }
        // It is expected to drop offline now.
        expectedOffline.add(server.id)
        p.log("restart ${server.name}: reboot sent (exit ${rebootResult?.exit})")
        // Wait for it to go down and come back.
        // An answer only counts once it has gone down first; a poll may catch it before it stops.
        panel.phase = RestartPhase.GOING_DOWN
        panel.go(2)
        var wentDown = false
        var waitedMs = 0L // all of it, for giving up
        var lockedMs = 0L // the part spent waiting on LibreVault
        var oneTapUsed = false
        // Whether the disk password was already asked for or sent.
        var askedPassword = false
        // The `<=` allows one last poll when waitedMs equals restartWaitMs exactly.
        while (waitedMs <= restartWaitMs) {
            if (panel.closed) return   // operator closed or moved on, let it go quietly
            val reach = withContext(p.io) { pollReach(server) }
            this.reach[server.id] = reach
            ext.noteReach(server.id, reach)
            // CHECKING is not counted as down. Only a real non-online answer sets wentDown, and it
            // never goes back to false.
            if (reach != Reach.ONLINE && reach != Reach.CHECKING && !wentDown) {
                wentDown = true
                p.log("restart ${server.name}: went down after ${waitedMs / 1000} s")
            }
            // Unlock failures only end the restart after this flow has asked for or sent the
            // password. Failures caused by LibreVault are waited out instead.
            val openPanel = unlockPanel?.takeIf { it.serverId == server.id && askedPassword }
            if (openPanel != null &&
                (openPanel.phase == UnlockPhase.WRONG || openPanel.phase == UnlockPhase.FAILED || openPanel.phase == UnlockPhase.CHANGED_KEY) &&
                !LibreVaultNeeded.isVaultLine(openPanel.message)) {
                fail(panel, openPanel.message.ifBlank { "The disk wasn't unlocked." })
                return
            }
            if (reach == Reach.ONLINE && wentDown) {
                panel.phase = RestartPhase.ONLINE
                panel.finish()
                expectedOffline.remove(server.id)
                p.log("restart ${server.name}: back online after ${waitedMs / 1000} s")
                jobNote(server, tag = "restart", title = "${server.name} is back online", detail = "", urgent = false)
                checkOne(server)
                return
            }
            // Still answering after the grace time: the reboot didn't take.
            if (reach == Reach.ONLINE && waitedMs >= restartGraceMs) {
                fail(panel, "${server.name} is still answering, so it doesn't look like it restarted.")
                return
            }
            // Waiting for its disk to be unlocked.
            if (reach == Reach.WAITING_UNLOCK && server.unlock != null) {
                panel.phase = RestartPhase.WAITING_UNLOCK
                panel.go(panel.unlockStep)
                if (askedPassword) {
                    // Once LibreVault answers, the saved disk password can still be used,
                    // unless the open unlock panel can't take it now.
                    if (!oneTapUsed && secrets.status == SecretsStatus.AVAILABLE &&
                        unlockPanel?.takeIf { it.serverId == server.id }?.canSubmit != false &&
                        canOneTapUnlock(server)) {
                        panel.vaultLocked = false
                        panel.relabelUnlock("Unlocking with your saved disk password")
                        p.log("restart ${server.name}: LibreVault answers, using the saved disk password")
                        unlockPanel?.takeIf { it.serverId == server.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                            it.phase = UnlockPhase.ASK
                            it.message = ""
                        }
                        jobNote(server, tag = "restart", title = "Unlocking ${server.name} with your saved disk password", detail = "", urgent = true)
                        oneTapUnlock(server, false)
                        oneTapUsed = true
                    } else if (panel.vaultLocked && secrets.status != SecretsStatus.LOCKED) {
                        // LibreVault answers now, so ask for the disk password instead.
                        panel.vaultLocked = false
                        panel.relabelUnlock("Waiting for its disk password")
                        unlockPanel?.takeIf { it.serverId == server.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                            it.phase = UnlockPhase.ASK
                            it.message = ""
                        }
                        jobNote(
                            server,
                            tag = "restart",
                            title = "${server.name} is waiting to be unlocked",
                            detail = "Open it and type the disk password.",
                            urgent = true,
                            label = "Unlock",
                            action = { focus(server.id); openUnlock(server) },
                        )
                    }
                } else {
                    // First time: use the saved password, or ask for it.
                    askedPassword = true
                    // This branch runs only on the first WAITING_UNLOCK poll. Later polls go to
                    // the branch above.
                    val oneTapOffered = canOneTapUnlock(server)
                    panel.relabelUnlock(
                        if (oneTapOffered) "Unlocking with your saved disk password"
                        else "Waiting for its disk password",
                    )
                    p.log("restart ${server.name}: waiting for its disk password (${if (oneTapOffered) "using the saved one" else "asking"})")
                    if (!oneTapOffered) {
                        openUnlock(server)
                        // The "remember" choice follows whether secrets can be saved right now.
                        unlockPanel?.takeIf { it.serverId == server.id }?.remember = secretsAvailable
                        // LibreVault is locked: ask for it to be unlocked too.
                        if (secrets.status == SecretsStatus.LOCKED) {
                            panel.vaultLocked = true
                            panel.relabelUnlock("Waiting for LibreVault to be unlocked")
                            jobNote(
                                server,
                                tag = "restart",
                                title = "LibreVault is locked",
                                detail = "Unlock it and ${server.name} carries on by itself.",
                                urgent = true,
                                label = "Unlock LibreVault",
                                action = { openVaultUnlock(); bringToFront?.invoke() },
                            )
                        } else {
                            jobNote(
                                server,
                                tag = "restart",
                                title = "${server.name} is waiting to be unlocked",
                                detail = "Open it and type the disk password.",
                                urgent = true,
                                label = "Unlock",
                                action = { focus(server.id); openUnlock(server) },
                            )
                        }
                    } else {
                        // The saved password is sent without asking.
                        jobNote(server, tag = "restart", title = "Unlocking ${server.name} with your saved disk password", detail = "", urgent = true)
                        oneTapUnlock(server, false)
                        oneTapUsed = true
                    }
                }
            } else if (wentDown && panel.phase != RestartPhase.WAITING_UNLOCK) {
                // Came down and isn't back yet.
                panel.phase = RestartPhase.STARTING
                panel.go(3)
            }
            // Time spent waiting for LibreVault counts toward the limit only once vaultPatienceMs has run out.
            if (panel.vaultLocked && lockedMs < vaultPatienceMs) {
                delay(restartPollMs)
                lockedMs += restartPollMs
            } else {
                delay(restartPollMs)
                waitedMs += restartPollMs
            }
        }
        // This is reached only when the time runs out without a return.
        fail(panel, "${server.name} hasn't come back yet. Give it a few minutes, then press Check again.")
    }
}
