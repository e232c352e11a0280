/*
 * Decides whether a quiet server needs recovery, diagnoses it in the background, and turns that
 * diagnosis into an ordered list of steps that each carry tap actions. needed reads only
 * reachability and the last SSH mode. diagnose probes the SSH and unlock ports and, when sign-in
 * is ready, tries one login, then stores the result in diag under the server id. steps reads that
 * stored result, so it returns nothing until a diagnosis has finished. Many step actions lead back
 * to again, which calls tryAgain and then diagnose, so each re-check replaces the stored diagnosis
 * while running stops two diagnoses of one server from overlapping.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/**
 * Works out what can be done for a server that has gone quiet, and lists the steps
 * that apply to it.
 */
class RecoveryHub(private val c: Controller) {

    /** Diagnoses by server id. */
    val diag = mutableStateMapOf<String, Diagnosis>()
    /**
     * Id of the server whose diagnosis was started last. It is cleared in the finally block of
     * that run, even when the checks throw.
     */
    var working by mutableStateOf<String?>(null)

    /** Ids of every server whose diagnosis is running; stops one being diagnosed twice at once. */
    private val running = mutableSetOf<String>()

    /**
     * Whether a server needs recovery. A server still waiting for its first key
     * does not.
     */
    fun needed(s: Server): Boolean {
        // A server with no reach entry counts as UNKNOWN, which passes neither test below, so a
        // server that was never checked returns false.
        val reach = c.reach[s.id] ?: Reach.UNKNOWN
        // This comes before the first-key test, so an unreachable server still needs recovery even
        // while it waits for its first key.
        if (reach == Reach.UNREACHABLE) return true
        if (c.backIn.awaitingFirstKey(s)) return false
        // Only an ONLINE server reaches the SSH-mode test; UNKNOWN, for example, returns false
        // here.
        if (reach != Reach.ONLINE) return false
        // A missing mode is null, which matches none of the three modes, so the result is false.
        val mode = c.sshMode[s.id]
        return mode == SshMode.AUTH_FAILED || mode == SshMode.HOSTKEY ||
                mode == SshMode.KEY_LOCKED
    }

    /**
     * Starts one background diagnosis for s and puts its result in diag when it completes. If the
     * checks throw, diag keeps whatever entry it held before.
     */
    fun diagnose(s: Server) {
        // add returns false when the id is already present, so a second call during a run does
        // nothing and leaves working untouched.
        if (!running.add(s.id)) return
        // Set before the launch so it is visible at once; starting a diagnosis for another server
        // overwrites it.
        working = s.id
        c.scope.launch {
            try {
                // All probes run inside the io context, and the map entry is written only after
                // withContext returns.
                diag[s.id] = withContext(c.p.io) {
                    val ssh = Commands.sshTarget(s, c.hosts)
                    val unlock = Commands.unlockTarget(s, c.hosts)
                    // With no SSH target this is null rather than false; the checks below use ==
                    // true or != true, which treat null the same as a closed port.
                    val sshOpen = ssh?.let { (h, p) -> c.p.net.tcpOpen(h, p, 3000) }
                    val unlockOpen = unlock?.let { (h, p) -> c.p.net.tcpOpenDirect(h, p, 3000) }
                    Diagnosis(
                        sshOpen,
                        unlockOpen,
                        if (sshOpen == true && c.ssh.ready() == SignIn.OK) {
                            // The login is tried only when the port is open and sign-in reports
                            // OK. It runs the command "true" with a 20_000 timeout, so the outcome
                            // depends only on getting in. Otherwise the outcome stays null.
                            val r = c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "true",
                                null, 20_000))
                            Ssh.classify(r.exit, r.err, r.timedOut)
                        } else null,
                        c.p.now(),
                    )
                }
            } finally {
                // This runs even when the checks throw, so the id can be diagnosed again
                // afterwards.
                running.remove(s.id)
                // Cleared only if no later diagnose has replaced it, so another server's run keeps
                // its marker.
                if (working == s.id) working = null
            }
        }
    }

    /** One tap from a step back to a fresh set of checks. */
    private fun again(s: Server) { c.tryAgain(s); diagnose(s) }

    /** Every step for this server. Nothing here happens without a tap. */
    fun steps(s: Server): List<RecoverStep> {
        // Without a stored diagnosis there are no steps, not even the fallback.
        val d = diag[s.id] ?: return emptyList()
        val out = mutableListOf<RecoverStep>()

        // A working login returns a single step, so no unlock or provider steps are added.
        if (d.sshOpen == true && d.ssh == SshOutcome.OK) {
            out += RecoverStep("ok", "SSH works again", "${Brand.name} can log in. " +
                "Nothing more to do.", RState.INFO,
                CheckAction("Check again") { again(s) })
            return out
        }

        // An encrypted server that restarted waits for its disk password.
        if (s.unlock != null) {
            // This is AVAILABLE only when the unlock port answers and SSH does not. If both
            // answer, it becomes an UNAVAILABLE note saying the unlock port answers too.
            out += if (d.unlockOpen == true && d.sshOpen != true) RecoverStep("unlock",
                "It is waiting for its disk password",
                "The unlock port answers while SSH doesn't. That is what a restarted, " +
                    "encrypted server looks like.", RState.AVAILABLE,
                CheckAction("Unlock it") { c.unlockNow(s) })
            else RecoverStep("unlock", "The unlock port",
                if (d.unlockOpen == true) "The unlock port answers too." else
                    "The unlock port doesn't answer either, so the server is probably " +
                        "not at the disk-password stage.", RState.UNAVAILABLE)
        }

        // Only AUTH, HOSTKEY, TRANSIENT and null add steps here; any other outcome goes straight
        // to the provider steps.
        when (d.ssh) {
            SshOutcome.AUTH -> {
                // Devices with per-server keys try the key LibreVault keeps; others can use
                // it once to add their own key.
                if (c.p.device.perServerKeys) {
                    // There are three cases. With secrets available and a key present the step is
                    // AVAILABLE. With secrets unavailable it is INFO. With secrets available but
                    // no key it is UNAVAILABLE.
                    val own = c.secretsAvailable && c.keys.exists(s)
                    out += if (own) RecoverStep("spare-key", "Try the key LibreVault keeps",
                        "${Brand.name} made a key for this server and LibreVault keeps it. " +
                        "It is loaded into ${Brand.name}'s own key holder and tried on its own.",
                        RState.AVAILABLE, CheckAction("Try it") {
                            // again runs only after load returns, so the re-check sees the loaded
                            // key; if load throws, again is not reached.
                            c.scope.launch { withContext(c.p.io) { c.keys.load(s) }; again(s) }
                        })
                    else if (!c.secretsAvailable) RecoverStep("spare-key",
                        "LibreVault may hold a key", LibreVaultNeeded.line(c.secrets.status) +
                        " It may hold a key ${Brand.name} made for this server.", RState.INFO)
                    else RecoverStep("spare-key", "No key of ZalvoTix's own for this server",
                        "This server has only ever used your own SSH login.",
                        RState.UNAVAILABLE)
                } else {
                    // On this branch a step is added only when a server key exists or secrets are
                    // unavailable; with secrets available and no server key nothing is added.
                    if (c.secretsAvailable && c.enroll.serverKey(s) != null) out +=
                        RecoverStep("spare-key", "Add this phone's key with the spare key",
                            "LibreVault holds the key ${Brand.name} made for this server. " +
                            "It is used once to add this phone's own key.",
                            RState.AVAILABLE, CheckAction("Add this phone's key") {
                                // again is passed to enrolInBackground as its callback rather than
                                // being called here.
                                c.enroll.enrolInBackground(s) { again(s) }
                            })
                    else if (!c.secretsAvailable) out += RecoverStep("spare-key",
                        "LibreVault may hold a key", LibreVaultNeeded.line(c.secrets.status) +
                        " It may hold the key ${Brand.name} made for this server, which can " +
                        "add this phone's key.", RState.INFO)
                }
                // Every AUTH result gets this step: INFO with a re-check on terminal devices,
                // AVAILABLE with two actions otherwise.
                out += if (c.p.device.canTerminal) RecoverStep("your-key",
                    "Make your own key available", "Unlock your SSH agent (or Bitwarden), or " +
                    "plug in the device that holds the key, then check again.", RState.INFO,
                    CheckAction("Check again") { again(s) })
                else RecoverStep("your-key", "Add this phone's key by hand",
                    "Put this phone's public key in the server's ~/.ssh/authorized_keys " +
                        "from a computer that can log in, or the provider's console, " +
                        "then check again.", RState.AVAILABLE,
                    CheckAction("Show this phone's key") { c.openSettings("ssh") },
                    CheckAction("Check again") { again(s) })
            }
            SshOutcome.HOSTKEY -> {
                // Which of the two this is cannot be read from outside, so neither gets
                // labelled. Said plainly: a normal reinstall, or someone in between.
                val noTerminal = !c.p.device.canTerminal
                // Built once and reused: it is the main action on devices without a terminal and
                // the second action on devices with one.
                val forget = CheckAction("I reinstalled it: forget the old " +
                    "identity") { proposeForget(s) }
                // First-time confirmation is offered only when no identity change is recorded for
                // this id and the device has no terminal; every other case gets the
                // changed-identity step.
                out += if (c.hostKeyChanged[s.id] != true && noTerminal)
                    RecoverStep("hostkey", "Confirm the server's identity",
                        "Compare its fingerprint with the one your provider or the server " +
                        "shows, then trust it once. A later change is refused.",
                        RState.AVAILABLE, CheckAction("Check its identity") {
                            c.setup.startPin(s, SshAt.MAIN)
                        })
                else RecoverStep("hostkey", "The server shows a different identity",
                    "Its identity is not the one this ${if (noTerminal) "phone" else "computer"} " +
                    "remembers. That is normal after a reinstall, and it is also what someone " +
                    "in between would cause. Look at the new identity yourself before " +
                    "trusting it.", RState.AVAILABLE,
                    if (noTerminal) forget else CheckAction("Look at it in a terminal") { c.ssh(s) },
                    if (noTerminal) null else forget)
            }
            // A null outcome comes from a closed or unknown port or sign-in not being ready. The
            // step is added only when the port is not open, so an open port with sign-in not ready
            // adds nothing here.
            SshOutcome.TRANSIENT, null -> {
                if (d.sshOpen != true) out += RecoverStep("ssh-port", "SSH isn't answering",
                    "The SSH port doesn't open from this computer. The server may be off, " +
                        "restarting, behind a different network (is the VPN on?), or its address changed.",
                    RState.INFO, CheckAction("Check again") { again(s) })
            }
            else -> {}
        }

        // Provider steps come after the SSH ones.
        val provider = c.hostOf(s)
        // The fallback text covers both no provider and a null display name.
        val who = provider?.let { c.providers.displayName(it.id) } ?: "your hosting company"

        if (c.recovery.possible(s)) out += RecoverStep("recover", "Recover this server",
            "${Brand.name} starts $who's rescue system, opens the encrypted disk with the " +
            "password LibreVault keeps, puts your key and a new root password back, and " +
            "starts the server again. You watch each step.", RState.AVAILABLE,
            CheckAction("Recover this server") { c.recovery.open(s) })

        // All three provider steps are added together or not at all, and each one goes through the
        // same ask call with its own QuickKind.
        if (c.ovh.canAct(s)) {
            out += RecoverStep("provider-restart", "Restart It Through $who",
                "This works when SSH is down. It doesn't check what the server is doing, " +
                "and an encrypted server will then wait for its disk password.",
                RState.AVAILABLE, CheckAction("Restart through $who") {
                    c.askOvh(s, QuickKind.OVH_RESTART)
                })
            out += RecoverStep("rescue", "Start rescue mode", "$who boots a temporary " +
                "system and emails you a one-time root password. From there you can look " +
                "at the disk by hand. Recover this server does all of this for you.",
                RState.AVAILABLE, CheckAction("Start rescue mode") {
                    c.askOvh(s, QuickKind.OVH_RESCUE_ON)
                })
            out += RecoverStep("rescue-off", "Switch rescue mode off",
                "Makes the server start from its own disk again, after a rescue mode you " +
                "started by hand.", RState.AVAILABLE,
                CheckAction("Switch rescue mode off") { c.askOvh(s, QuickKind.OVH_RESCUE_OFF) })
        }

        // The console needs no SSH and no network on the server, so it is the way in when
        // the server cannot reach out.
        if (c.hasConsole(s)) out += RecoverStep("console", "Open the provider's console",
            "A screen and keyboard over the web. It needs no SSH and no network on the " +
            "server itself.", RState.AVAILABLE,
            CheckAction("Open the console") { c.console(s) })

        // Added only when a panel address exists for this server.
        Commands.providerPanel(s)?.let { panel ->
            out += RecoverStep("panel", "Open the provider's panel",
                "Power, rescue mode, reinstall and bills live there.", RState.AVAILABLE,
                CheckAction("Open the panel") { c.openUrl(panel) })
        }

        // INFO and UNAVAILABLE steps do not count. For example, a TRANSIENT result with the port
        // closed and no provider leaves only the INFO ssh-port step, so this fallback is added.
        if (out.none { it.state == RState.AVAILABLE }) out += RecoverStep("none",
            "Nothing ${Brand.name} can reach it with", "Connect the company this server is " +
            "rented from (Hosting & DNS companies), so its restart, rescue mode and console " +
            "are one button away next time.", RState.INFO,
            CheckAction("Open Providers") { c.screen = Screen.Providers })
        // The order is fixed: the unlock step, then the SSH steps, recover, the provider actions,
        // console, panel, and the fallback last.
        return out
    }

    /** Proposes forgetting a server's remembered identity; nothing happens until it is confirmed. */
    private fun proposeForget(s: Server) {
        // With no SSH target, nothing is proposed and the user sees nothing.
        val (h, p) = Commands.sshTarget(s, c.hosts) ?: return
        c.adopt.propose(PendingChange(s.id, "recover-hostkey",
            "Forget the old identity of ${s.name}",
            listOf("The remembered identity of $h:$p is taken out of this computer's " +
                "known_hosts file (a copy is kept beside it).",
                "The next login shows the new identity and asks you to accept it.",
                "Only do this if you know the server was reinstalled or its disk replaced."),
            "Nothing on the server changes.", "Forget it",
            serverName = s.name) {
            // A non-null result from forgetHost becomes the error text; a null result means
            // success, and the lambda returns null.
            withContext(c.p.io) { c.ssh.forgetHost(h, p) }
                ?.let { "That didn't work: $it" }
        })
    }
}
