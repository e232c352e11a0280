package org.zalvotix.admin.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.AppVisibility

/**
 * All first-run state for [Controller] as one thing.
 *
 * Everything else reads it through [plan].
 */
internal class FirstRunHub(private val c: Controller) {

    // Snapshot-observable, so screens recompose when these change.
    val started: SnapshotStateMap<String, Pair<Long, Boolean>> = mutableStateMapOf()
    private val readyAt: SnapshotStateMap<String, Long> = mutableStateMapOf()

    // One-time actions already taken, keyed by server id, "vault:<id>" and "stuck:<id>".
    private val nudged = HashSet<String>()

    private val revState = mutableIntStateOf(0)
    var rev: Int
        get() = revState.intValue
        set(value) { revState.intValue = value }

    // How long the screen stays up once the plan reads Ready.
    internal var readyMs: Long = READY_MS

    // Grace period handed to the facts.
    internal var graceMs: Long = 240_000

    internal var foreground: () -> Boolean = { AppVisibility.visible }

    fun begin(id: String, expectNetwork: Boolean) {
        started[id] = c.p.now() to expectNetwork
        readyAt.remove(id)
        // A new run clears the latch and the one-time keys, so the stop log, the re-check and the
        // LibreVault opening can each happen again.
        nudged.removeAll(setOf(id, "vault:$id", "stuck:$id"))
        c.p.log("first run ${c.servers.firstOrNull { it.id == id }?.name ?: id}: started"
            + " network=$expectNetwork")
    }

    fun forget(id: String) {
        started.remove(id)
        readyAt.remove(id)
        // Clearing started also ends any latched Ready, because showing needs both entries.
        nudged.removeAll(setOf(id, "vault:$id", "stuck:$id"))
    }

    /** Build [FirstRunFacts] from controller state. Null when no first run was started for [s]. */
    fun facts(s: Server, now: Long = c.p.now().toLong()): FirstRunFacts? {
        // Without a started entry there are no facts, so plan, showing and tick all treat the
        // server as outside a first run.
        val (started, expectNetwork) = this.started[s.id] ?: return null
        val reachNow = c.reach[s.id]
        val mode = c.sshMode[s.id]
        val inside = s.paired?.isMember == true
        // A throwing network layer counts as no row and no state, not as an error.
        val row = runCatching { c.networks.forServer(s.id) }.getOrNull()
        val netState = if (row != null) runCatching { c.networks.state(row) }.getOrNull() else null
        // Confirmed up by the network layer, or the server answered over the VPN.
        val netOn = runCatching { c.networks.confirmedUpFor(s.id) }.getOrDefault(false) ||
            c.pair.answeredOnVpn(s.id)
        val netBlockedNow = (netState as? NetState.Blocked)?.what
            // Otherwise the network layer's own notice, when it reports a blocker.
            ?: c.networks.blockedBy?.let { c.networks.blockedNotice() }
        return FirstRunFacts(
            startedAt = started,
            now = now,
            expectNetwork = expectNetwork && c.networks.available,
            networkUp = netOn,
            networkProblem = netBlockedNow?.takeIf { it.isNotBlank() },
            answered = reachNow == Reach.ONLINE,
            firstLookDone =
                c.factRunsOf(s.id) >= 1 && reachNow != null && reachNow != Reach.CHECKING,
            signInNeeded = !inside && c.hasSsh(s),
            signedIn = mode == SshMode.OK,
            signInWaitsOnVault = c.p.device.perServerKeys && c.backIn.expectedRefusal(s),
            // Without a note, fall back to the mode's line.
            signInWhy = c.sshNote[s.id]?.takeIf { it.isNotBlank() }
                ?: mode?.let { signInWords(it) },
            vault = vaultHere(),
            keyringOn = s.paired?.let { !it.isMember && it.keyringKept } == true,
            firstKeyring = inside
                && s.paired?.ownKeyring == true && s.paired?.keyringChecked == true
                && s.paired?.keyringKept != true,
            device = if (c.p.device.kind == "android") "phone" else "computer",
            server = s.name,
            graceMs = graceMs,
        )
    }

    /** Plan for [s] right now, or null outside a first connect. */
    fun plan(s: Server, now: Long = c.p.now().toLong()): FirstRunPlan? =
        facts(s, now)?.let { FirstRunPlan.of(it) }

    /**
     * Should the first-run screen cover this server. It stays up until ready plus [readyMs],
     * and stops when the plan reads stuck.
     */
    fun showing(s: Server, now: Long = c.p.now().toLong()): Boolean {
        if (!c.gating) return false
        if (c.demo) return false
        // Once Ready is latched the plan is no longer consulted. The screen stays up for readyMs
        // from that moment, and only while the run is still started. With readyMs 5_000 and Ready
        // at 60_000, it hides from 65_000 on.
        readyAt[s.id]?.let { return started.containsKey(s.id) && (now - it) < readyMs }
        val plan = plan(s, now) ?: return false
        return when (plan.phase) {
            FirstPhase.WORKING -> true
            FirstPhase.STUCK -> false
            // This branch covers Ready before tick has latched it. A readyMs of 0 hides the screen
            // at once.
            FirstPhase.READY -> readyMs > 0
        }
    }

    /** True while the first-run screen is up for [s] and its CONNECT step is not done. */
    fun beforeConnection(s: Server): Boolean = showing(s) &&
        (plan(s)?.rows?.firstOrNull { it.step == FirstStep.CONNECT }?.mark != FirstMark.DONE)

    /** Whether the first-run screen holds [s]. */
    fun holding(s: Server): Boolean = showing(s)

    /** [holding] for the server with this id; false when there is none. */
    fun holding(id: String): Boolean = c.servers.firstOrNull { it.id == id }?.let { holding(it) } ?: false

    /** Whether the plan reads CONNECT as stuck, within [STUCK_WORDS_MS] of the start and before Ready. */
    fun connectStuck(s: Server, now: Long = c.p.now().toLong()): Boolean {
        val started = this.started[s.id]?.first ?: return false
        // A stuck CONNECT is reported only for the first 30 minutes (1_800_000 ms) after the
        // start.
        if (!c.gating || now - started > STUCK_WORDS_MS) return false
        if (readyAt[s.id] != null) return false
        return plan(s, now)?.connectStuck == true
    }

    /** Latches Ready, logs a stop once, and re-checks once after CONNECT is done. */
    fun tick(s: Server, now: Long = c.p.now().toLong()) {
        if (!c.gating || c.demo) return
        val plan = plan(s, now) ?: return
        if (plan.phase == FirstPhase.READY && readyAt[s.id] == null) {
            readyAt[s.id] = now
            // Elapsed is in whole seconds, rounded down. A start at 10_000 and Ready at 72_500
            // gives 62s.
            val elapsed = (now - (started[s.id]?.first ?: now)) / 1000
            c.p.log("first run ${s.name}: ready after ${elapsed}s")
            // Once ready, drop the "private network is on" finishing line.
            if (c.pair.finishing[s.id].let { it != null && it != "Finishing setup"
                    && it.startsWith("The private network is on") }) {
                c.pair.finishing.remove(s.id)
            }
        }
        // Log a stop once per run.
        if (plan.phase == FirstPhase.STUCK && readyAt[s.id] == null && nudged.add("stuck:${s.id}")) {
            c.p.log("first run ${s.name}: stopped, ${plan.line}")
        }
        // CONNECT is done but SIGN_IN is not: run the check once.
        if (plan.rows.firstOrNull { it.step == FirstStep.CONNECT }?.mark == FirstMark.DONE
            && plan.rows.firstOrNull { it.step == FirstStep.SIGN_IN }.let { it != null && it.mark != FirstMark.DONE }
            && nudged.add(s.id)) {
            c.p.log("first run ${s.name}: connected, looking again now")
            // A failing reroute is ignored, so the gate removal and the check still run.
            runCatching { c.pair.reroute() }
            c.gates.remove(s.id)
            // The server is re-read from the list so the check sees current fields. The passed
            // copy is used if it is gone.
            c.checkOne(c.servers.firstOrNull { it.id == s.id } ?: s)
            return
        }
    }

    /** [tick] plus opening LibreVault when the keyring step asks for it. */
    fun tickOnScreen(s: Server, now: Long = c.p.now().toLong()) {
        tick(s, now)
        openVaultForKeyring(s, now)
    }

    /**
     * Opens LibreVault for the keyring step of any started server, only while the app is in
     * the foreground and no intro, VPN gate or terms card is up.
     */
    fun tickAnywhere(now: Long = c.p.now().toLong()) {
        if (!c.gating || c.demo || started.isEmpty()) return
        if (!foreground()) return
        if (c.introStage != Controller.IntroStage.NONE) return
        if (c.vpnGateShown || c.termsGate) return
        // The loop walks a copy of the keys, so changes to started during it do not affect the
        // iteration.
        for (id in started.keys.toList()) {
            // Ids with no server in the list are skipped.
            val s = c.servers.firstOrNull { it.id == id } ?: continue
            openVaultForKeyring(s, now)
        }
    }

    /** Opens LibreVault once per server when the vault step asks to get or set up the Keyring. */
    private fun openVaultForKeyring(s: Server, now: Long) {
        if (!c.gating || c.demo) return
        val plan = plan(s, now) ?: return
        // Only these exact action strings open LibreVault. A missing VAULT row or any other action
        // does nothing.
        if (plan.rows.firstOrNull { it.step == FirstStep.VAULT }?.action
                !in setOf("Get my Keyring", "Set up my Keyring")) return
        // The key is claimed before opening, so LibreVault opens once per run even if setUp fails.
        if (!nudged.add("vault:${s.id}")) return
        c.p.log("first run ${s.name}: opening LibreVault for the Keyring")
        LibreVaultNeeded.setUp(c)
    }

    /** Where LibreVault stands on this device. */
    private fun vaultHere(): VaultHere {
        val s = c.p.serverSecrets as? LibreVaultSecrets
            ?: return VaultHere.NONE
        c.secretsRev // re-read when secrets change
        // A status that cannot be read counts as LOCKED, so it can never come out as OPEN.
        val status = runCatching { s.status }.getOrDefault(SecretsStatus.LOCKED)
        return when {
            status == SecretsStatus.NOT_INSTALLED ->
                VaultHere.NOT_INSTALLED
            status == SecretsStatus.AVAILABLE ->
                VaultHere.OPEN
            s.vaultSetUp == false -> VaultHere.NOT_SET_UP
            s.vaultSetUp == true -> VaultHere.LOCKED
            else -> VaultHere.ASKING
        }
    }

    companion object {
        const val READY_MS = 5_000L

        // How long after the start a stuck CONNECT is still reported.
        const val STUCK_WORDS_MS = 1_800_000L

        /** Short reason a sign-in has not completed, or null. */
        fun signInWords(m: SshMode): String? = when (m) {
            SshMode.ERROR -> "No answer over SSH yet"
            SshMode.AUTH_FAILED -> "The server didn't accept this device's key"
            SshMode.HOSTKEY -> "The server's identity isn't confirmed yet"
            SshMode.KEY_LOCKED -> "The key is locked"
            else -> null
        }
    }
}
