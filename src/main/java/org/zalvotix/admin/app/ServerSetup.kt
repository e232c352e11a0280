package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockOutput

/**
 * Where each server is in being set up, and what still needs doing: the
 * checklist view, the skip/unskip bookkeeping and the pin panel used to
 * compare and trust a host's identity. The fixes go through the
 * [Controller].
 */
internal class ServerSetup(private val c: Controller) {

    /**
     * At most one pin panel is open at a time; null means it is closed. Starting a new pin
     * replaces any panel already shown.
     */
    var pin by mutableStateOf<PinPanel?>(null)

    /** Extra steps a flavour adds to each server's checklist; none by default. */
    var extra: (org.zalvotix.admin.model.Server) -> List<SetupStep> = { emptyList() }

    /**
     * Skip keys have the form "serverId:stepId", so one set holds the skips for every server.
     * forget() relies on this prefix.
     */
    private fun key(s: Server, id: String) = s.id + ":" + id
    /**
     * A finished step always shows as DONE, even if it was skipped earlier, so a skip only hides
     * steps that are still open.
     */
    private fun state(s: Server, id: String, done: Boolean) =
        if (done) StepState.DONE else if (key(s, id) in c.settings.setupSkipped) StepState.SKIPPED else StepState.OPEN

    /**
     * Is the server's unlock address saved in the unlock known-hosts file?
     * True, it is; false, it is not (or the file can't be read); null, the
     * server has no unlock address.
     */
    fun unlockPinned(s: Server): Boolean? {
        val (host, port) = Commands.unlockTarget(s, c.hosts) ?: return null
        // A missing or unreadable file counts as not pinned, so the step still offers to check the
        // identity.
        val known = c.p.local.readText(c.p.launcher.knownHostsUnlockPath())
            ?: return false
        return known.lineSequence().any { line ->
            val marker = line.trim().substringBefore(' ')
            marker.split(',').any { it == host || it == "[$host]:$port" }
        }
    }

    /** The setup checklist for a server, rebuilt on each call. */
    fun view(s: Server): SetupView {
        // read so a composition calling this reruns when secrets change
        c.secretsRev
        val r = c.reach[s.id] ?: Reach.UNKNOWN
        val steps = mutableListOf<SetupStep>()
        val paired = s.paired
        // a paired member has no checklist of its own
        if (paired != null && paired.isMember) return SetupView(emptyList(), false)
        // no address at all: nothing can be checked yet
        val untested = paired == null && s.host.isBlank() && s.sshAlias.isNullOrBlank()
        // the server answers, or waits at its lock screen
        val loginTried = r == Reach.ONLINE || r == Reach.WAITING_UNLOCK
        // Settled means the reach result is known. UNKNOWN or any other state leaves the list
        // unsettled.
        val settled = untested || loginTried || r == Reach.UNREACHABLE
        steps += when {
            untested -> SetupStep("reach", "Give it an address",
                "${Brand.name} needs to know where this server is. Type its address, or pick a name from your SSH config.",
                StepState.OPEN,
                listOf(CheckAction("Edit the server") { c.screen = Screen.Edit(s) }), false)
            r == Reach.UNREACHABLE -> SetupStep("reach", "Get it answering",
                "It isn't answering. It may be off, or its address may have changed.", StepState.OPEN,
                listOf(
                    CheckAction("Check again") { c.check(s) },
                    CheckAction("Edit the address") { c.screen = Screen.Edit(s) },
                ), false)
            else -> SetupStep("reach", "It answers",
                "${Brand.name} can reach it.", StepState.DONE)
        }
        val mode = c.sshMode[s.id]
        // This branch wins over the one below for AUTH_FAILED and ERROR when the note is about
        // reach, so a failure shows only one login step.
        if (loginTried && c.sshNoteIsReach(s.id) && (mode == SshMode.AUTH_FAILED || mode == SshMode.ERROR)) {
            // the note explains why the server can't be reached over SSH
            steps += SetupStep("login", "Reach the server's app",
                c.sshNote[s.id] ?: "", StepState.OPEN,
                listOf(CheckAction("Check again") { c.pair.forgetHeals(); c.check(s) }), false)
        } else if (loginTried && (mode == SshMode.AUTH_FAILED || mode == SshMode.HOSTKEY ||
                mode == SshMode.KEY_LOCKED && !c.signInWaitsVault(s.id))) {
            // the identity and key fixes are offered only where there is no terminal
            val noTerminal = !c.p.device.canTerminal
            steps += SetupStep("login", "Let ${Brand.name} log in",
                c.sshNote[s.id] ?: "Status checks are paused.", StepState.OPEN,
                buildList {
                    if (noTerminal && mode == SshMode.HOSTKEY) add(CheckAction(
                        if (c.hostKeyChanged[s.id] == true) "Look at its new identity"
                        else "Check its identity") { startPin(s, SshAt.MAIN) })
                    if (noTerminal && (mode == SshMode.AUTH_FAILED || mode == SshMode.KEY_LOCKED))
                        add(CheckAction("Show this phone's key") { c.openSettings("ssh") })
                    add(CheckAction("Try again") { c.tryAgain(s) })
                }, false)
        }
        // A server already on the read-only key keeps this step even when its SSH mode is not OK.
        if (r == Reach.ONLINE && (mode == SshMode.OK || s.readOnlyKey)) {
            val busy = c.keyBusy[s.id] == true
            steps += SetupStep("status-key",
                if (s.readOnlyKey) "Checks use a read-only key" else "Look with a read-only key",
                if (s.readOnlyKey) "Even a stolen copy of ${Brand.name}'s key could only read the server's status."
                else "Today the background checks use your own SSH login. A read-only key can do nothing but read the status, so a stolen copy changes nothing.",
                state(s, "status-key", s.readOnlyKey),
                if (s.readOnlyKey) emptyList() else
                    listOf(CheckAction(if (busy) "Installing…" else "Install the read-only key") {
                        // Taps are ignored while an install for this server is running.
                        if (!busy) c.useReadOnlyKey(s)
                    }),
                auto = { c.useReadOnlyKeyNow(s) })
        }
        // a server with an unlock address: learn and trust its lock screen identity
        if (s.unlock != null) {
            val pinned = unlockPinned(s)
            val online = r == Reach.ONLINE
            val title = when {
                pinned == true -> "Lock screen identity saved"
                online -> "Lock screen identity"
                else -> "Trust the unlock address"
            }
            val why = when {
                pinned == true -> "${Brand.name} knows this server's lock screen identity and warns if it ever changes."
                online -> "Can be checked the next time the server is locked after a restart."
                else -> "The server is waiting at its lock screen. ${Brand.name} can learn the identity of the unlock address now: compare its fingerprint and trust it once; a later change is flagged."
            }
            // The step is done when the identity is pinned, or when the server is online. The lock
            // screen only answers while the server waits after a restart, so it can't be checked
            // then.
            steps += SetupStep("unlock-trust", title, why, state(s, "unlock-trust", pinned != false || online),
                if (pinned == false && !online)
                    listOf(CheckAction("Check its identity") { startPin(s) }) else emptyList())
        }
        // this device's own private network to the server
        if (c.p.networks.available && r == Reach.ONLINE) {
            val candidate = c.devices.candidates()
                .firstOrNull { it.server.id == s.id }
            if (candidate != null && candidate.ok) {
                val up = c.networks.upFor(s.id)
                // a network already exists for the server: it only needs turning on
                val willHost = c.networks.forServer(s.id) != null ||
                    c.networks.carriedByAnyNetwork(s)
                steps += SetupStep("vpn",
                    if (up) "Private network connected" else "Connect this device's private network",
                    if (up) "This device reaches ${s.name} over its own VPN, from anywhere."
                    else "Gives this device its own VPN to ${s.name}: private, and it works away from home with nothing else to set up.",
                    state(s, "vpn", up),
                    if (up) emptyList() else
                        listOf(CheckAction(if (willHost) "Turn it on" else "Connect it") {
                            c.networks.joinAndConnect(s) { msg ->
                                if (msg != null) c.say(msg, true)
                            }
                        }))
            }
        }
        // shown once the server reports whether CrowdSec is installed
        val lp = c.status[s.id]?.lp
        val cs = lp?.crowdsecInstalled
        if (cs != null && r == Reach.ONLINE) {
            // cs is known to be non-null here, so this only needs CrowdSec to be both installed
            // and running.
            val running = cs == true && lp.crowdsecRunning == true
            steps += SetupStep("crowdsec",
                if (running) "CrowdSec protects it"
                else if (cs) "Start CrowdSec" else "Add CrowdSec",
                if (running) "It blocks addresses that keep trying to break in."
                else if (cs) "CrowdSec is installed but not running."
                else "CrowdSec blocks addresses that keep trying to break in. In ZalvoTix it is one app.",
                state(s, "crowdsec", running),
                if (running) emptyList() else buildList {
                    add(CheckAction(if (cs) "Start it" else "Install it") {
                        c.installProduct(s, Product.ZALVOTIX, "crowdsec") })
                    if (!s.webUrl.isNullOrBlank())
                        add(CheckAction("Open ZalvoTix") { c.openPanel(s) })
                },
                auto = if (running) null else ({ c.installAppQuiet(s, "crowdsec") }))
        }
        // an OVH account is connected and the server has a public address
        // but no provider yet: offer to link it
        if (s.provider.type == ProviderType.NONE && c.ovh.connected && loginTried) {
            // Only the host part of the SSH target is used. Private addresses are left out,
            // because they can't be the public address of a rented server.
            val target = Commands.sshTarget(s, c.hosts)?.first
            if (target != null && !Commands.isPrivateAddress(target))
                steps += SetupStep("provider", "Link it to its hosting company",
                    "OVH is connected. If this server is rented there, linking it lets you restart it, open its console and see when it renews.",
                    state(s, "provider", false),
                    listOf(CheckAction("Choose in Edit") { c.screen = Screen.Edit(s) }))
        }
        // a reachable server with no product installed yet
        if (r == Reach.ONLINE && s.apps != null &&
            Product.values().none { Roles.has(s, it) == true })
            // This step is offered only when the app list is known (apps not null) and no product
            // is reported as installed. A null from Roles.has does not count as installed.
            steps += SetupStep("installed", "Choose what it runs",
                "Nothing from the ZalvoTix family is installed yet. ZalvoTix is the usual start.",
                state(s, "installed", false),
                listOf(CheckAction("Install ZalvoTix") {
                    c.installProduct(s, Product.ZALVOTIX) }))
        if (paired != null) {
            // the server no longer accepts this device: pair again
            if (c.pair.issue[s.id] == "device_revoked" || c.pair.issue[s.id] == "no_key") {
                val fix = CheckAction("Pair again") { c.installer.open() }
                steps += SetupStep("pair", "Pair this computer again",
                    "The server no longer knows this device. Make a new code on the server (Connect the app) and paste it.",
                    StepState.OPEN, listOf(fix), false)
            }
            // no SSH access yet: offer the edit screen with the host taken
            // from the pairing address and the port from the pairing
            if (!c.hasSsh(s)) {
                val host = c.pair.addressesFor(s).firstOrNull()
                    ?.substringAfter("://")?.substringBefore('/')
                    ?.substringBeforeLast(':')?.trim('[', ']').orEmpty()
                steps += SetupStep("ssh-access", "Add SSH access",
                    "The app can manage what runs in ZalvoTix. For the machine itself (unlock after a restart, updates, health, keys) it needs a way in over SSH.",
                    state(s, "ssh-access", false),
                    listOf(CheckAction("Add SSH details") {
                        // If the pairing gives no SSH port, 22 is used.
                        c.screen = Screen.Edit(s.copy(host = host,
                            sshPort = paired.sshPort ?: 22)) }))
            }
            // the server's own setup items from the pairing
            for (item in c.pair.setupItems[s.id].orEmpty()) {
                // Any state other than "done" or "skipped", including "unknown", counts as open.
                val state = when (item.state) {
                    "done" -> StepState.DONE
                    "skipped" -> StepState.SKIPPED
                    else -> StepState.OPEN
                }
                val opens = state == StepState.OPEN && item.howKind == "panel"
                steps += SetupStep("fs-" + item.id, item.title,
                    item.why + if (item.state == "unknown") " (Not known yet.)" else "",
                    state, if (opens) listOf(CheckAction("Open the panel") {
                        c.openPanel(s, item.howPath ?: "/")
                    }) else emptyList(), false)
            }
        }
        // Steps added by a flavour always come after the built-in ones.
        steps.addAll(extra(s))
        return SetupView(steps, settled)
    }

    /** How many steps are still left for a server. */
    fun left(s: Server): Int = view(s).left

    fun skip(s: Server, id: String) {
        val k = key(s, id)
        // Settings are only written when the key is new, so a repeated skip causes no update.
        if (k !in c.settings.setupSkipped)
            c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped + k))
    }

    fun unskip(s: Server, id: String) {
        c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped - key(s, id)))
    }

    /** Drops the skipped steps of a server that is being forgotten. */
    fun forget(s: Server) {
        val left = c.settings.setupSkipped.filterNot { it.startsWith(s.id + ":") }
        // Settings are only written when this server had at least one skipped step.
        if (left.size != c.settings.setupSkipped.size)
            c.updateSettings(c.settings.copy(setupSkipped = left))
    }

    /**
     * Opens the pin panel for this server: fetches the host keys of its SSH
     * or unlock address off the main thread and shows their fingerprints
     * to compare.
     */
    fun startPin(s: Server, at: SshAt = SshAt.UNLOCK) {
        val main = at == SshAt.MAIN
        // The default pins the unlock address. MAIN pins the normal SSH address instead.
        val target = if (main) Commands.sshTarget(s, c.hosts) else Commands.unlockTarget(s, c.hosts)
        if (target == null) return
        val (host, port) = target
        // The panel is shown before the scan finishes. The coroutine writes into this panel
        // object, so results from an older scan never fill a newer panel.
        val panel = PinPanel(s.id, at).also { pin = it }
        c.scope.launch {
            // Both the network scan and the fingerprinting run on the io dispatcher, which keeps
            // the UI responsive.
            val scanned = withContext(c.p.io) { c.ssh.scanHostKeys(host, port) }
            val lines = UnlockOutput.keyLines(scanned.orEmpty())
            // No key lines means no key was received. The message depends on which address was
            // scanned.
            if (lines.isBlank()) {
                panel.message = if (main)
                    "The server didn't give its identity. Check that it is on and that SSH answers, then try again."
                else
                    "The unlock address didn't answer. The server may be running normally, with the unlock port only open while it waits for its disk password. Try again when it is waiting."
                panel.busy = false; return@launch
            }
            val prints = withContext(c.p.io) { c.ssh.fingerprints(lines) }
            panel.keyLines = lines; panel.fingerprints = UnlockOutput.fingerprints(prints)
            panel.busy = false
        }
    }

    /** Saves the pin panel's key lines as a known host for its address. */
    fun trustPin(s: Server) {
        // Nothing is saved unless the open panel belongs to this server and a scan has produced
        // key lines.
        val panel = pin?.takeIf { it.serverId == s.id && it.keyLines.isNotBlank() } ?: return
        val main = panel.at == SshAt.MAIN
        try {
            c.p.local.appendPrivate(
                if (main) c.ssh.knownHostsPath(panel.at)
                else c.p.launcher.knownHostsUnlockPath(),
                panel.keyLines.trimEnd() + "\n")
        } catch (e: Exception) {
            // If saving fails, the panel stays open and shows this message instead of closing.
            panel.message = "Couldn't save the identity."; return
        }
        pin = null
        // view() reads secretsRev, so bumping it makes the checklist rerun and read the
        // known-hosts file again.
        c.secretsRev++  // the setup list reruns
        // the user compared the fingerprint, so record the host key as trusted
        if (main) {
            // Saving to known-hosts has already succeeded, so a failure here is ignored.
            runCatching { c.enroll.keepTrusted(s.id, panel.keyLines) }
        }
        if (main) {
            c.say("${s.name} is trusted.")
            c.tryAgain(s)
        }
        // enrol the server in the background when this device has a key for it
        if (main && c.ssh.hasDeviceKey && c.enroll.serverKey(s) != null) {
            c.enroll.enrolInBackground(s) { c.tryAgain(s) }
        } else if (!main) {
            c.say("${s.name}'s unlock address is trusted.")
        }
    }

    fun cancelPin() {
        pin = null
    }

    /** Fills the pin panel with sample fingerprints, for screenshots. */
    fun setupPinForShot() {
        // This throws if no server has an unlock address.
        val server = c.servers.first { it.unlock != null }
        pin = PinPanel(server.id).apply {
            busy = false
            keyLines = "x"
            fingerprints = listOf(
                "SHA256:AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcdefg (ED25519)",
                "SHA256:ZyXwVuTsRqPoNmLkJiHgFeDcBa9876543210ABCDEFG (RSA)")
        }
    }

}
