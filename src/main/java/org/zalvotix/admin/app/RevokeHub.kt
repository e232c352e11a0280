/*
 * Runs the revoke flow for one enrolled device and keeps its progress as Compose state: the open
 * device, one row per target server, and a phase. The phases normally go IDLE, PREVIEWING, READY,
 * WORKING, DONE. open resets the state and launches preview, which asks every server with --yes
 * off. apply then asks for real only the rows the preview marked as removable, and retry re-asks
 * the rows that could not be reached or failed. ask runs the revoke command over SSH, or uses
 * older when the server lacks it, and a real run also calls sweep. apply and retry both end in
 * finish, which updates the settings.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.RevokeDoc
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.health.RevokeView
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Takes a device off every server it can be asked to leave. A preview run comes
 * first (`--yes` off), then only the rows that agreed are acted on, and the device
 * is dropped from the settings only when no server kept it.
 */
class RevokeHub(private val c: Controller) {

    /**
     * apply acts only in READY, while retry does not check the phase at all.
     */
    enum class Phase { IDLE, PREVIEWING, READY, WORKING, DONE }

    /**
     * Null while no device is open; preview, apply and retry return at once when it is null.
     */
    var device by mutableStateOf<EnrolledDevice?>(null)
    /**
     * preview fills these rows, and ask, sweep and older then update their fields in place.
     */
    val rows = mutableStateListOf<RevokeRow>()
    var phase by mutableStateOf(Phase.IDLE)

    /** Servers reachable over SSH that this app does not join as a member. */
    fun targets(): List<Server> = c.servers.filter { s ->
        (s.paired?.isMember != true) && c.hasSsh(s)
    }

    /** The askable servers plus every server the device was enrolled on, each once. */
    fun targets(d: EnrolledDevice): List<Server> =
        (targets() + d.servers.mapNotNull { id -> c.servers.firstOrNull { it.id == id } })
            .distinctBy { it.id }

    /**
     * This is the same test as targets() applied to one server. It is needed because targets(d)
     * also adds the servers the device was enrolled on, which may fail it.
     */
    private fun askable(s: Server): Boolean =
        s.paired?.isMember != true && c.hasSsh(s)

    fun isThisDevice(d: EnrolledDevice): Boolean = d.id == c.enroll.deviceId()

    /**
     * A VPN entry linked by device id wins. Otherwise an unlinked entry with the same name is
     * used, but only when exactly one exists, since singleOrNull gives null for none or several.
     */
    fun vpnOf(d: EnrolledDevice): VpnDevice? =
        c.settings.vpnDevices.firstOrNull { it.deviceId == d.id }
            ?: c.settings.vpnDevices
                .filter { it.deviceId == null && it.name == d.name }
                .singleOrNull()

    /** The device's VPN public key, when one is on record and plain enough to pass on. */
    fun vpnKey(d: EnrolledDevice): String? =
        vpnOf(d)?.publicKey?.takeIf { LpCli.plain(it) }

    // --- flow ------------------------------------------------------------

    fun open(d: EnrolledDevice) {
        if (isThisDevice(d)) return // the device running the app is not revoked from here
        // Reset before previewing so rows and phase from an earlier device are not shown.
        device = d; rows.clear(); phase = Phase.IDLE
        // The preview runs in the controller's scope, so open returns before any server answers.
        c.scope.launch { preview() }
    }

    fun close() {
        // Clearing the device makes the id check at the end of a running preview fail, so that
        // preview does not set READY.
        device = null
        rows.clear(); phase = Phase.IDLE
    }

    /**
     * The stored fingerprint is preferred, then one derived from the public key, and an empty
     * string when neither is available.
     */
    fun fp(d: EnrolledDevice): String =
        d.sshFp.ifBlank { KeyFacts.parsePub(d.sshPublic, c.p.crypto)?.fp ?: "" }

    /**
     * For example, with a VPN key and yes true this gives: security revoke-device --fingerprint
     * <fp> --vpn-peer <key> --yes --json.
     */
    private fun words(d: EnrolledDevice, yes: Boolean): Array<String> = buildList {
        add("security"); add("revoke-device")
        add("--fingerprint"); add(fp(d))
        vpnKey(d)?.let { add("--vpn-peer"); add(it) }
        if (yes) add("--yes")
        add("--json")
    }.toTypedArray()

    suspend fun preview() {
        val d = device ?: return
        // A fingerprint that LpCli.plain rejects or that is shorter than 8 characters stops the
        // run, and a blank one fails the length test.
        if (!LpCli.plain(fp(d)) || fp(d).length < 8) {
            phase = Phase.DONE
            c.say("${d.name} has no key on record to revoke.", true)
            return
        }
        phase = Phase.PREVIEWING
        rows.clear()
        // targets(d) supplies one row per server, so enrolled servers without SSH still get a row
        // and end up UNREACHABLE.
        targets(d).forEach { rows.add(RevokeRow(it)) }
        try {
            // This iterates over a copy, so open or close clearing rows during a suspended call
            // does not disturb the loop.
            rows.toList().forEach { ask(d, it, yes = false) }
        } finally {
            // This runs even if a call throws. It sets READY only if the same device is still
            // open.
            if (device?.id == d.id) phase = Phase.READY
        }
    }

    suspend fun apply() {
        val d = device ?: return
        // Stops a second apply, or one started before the preview has ended.
        if (phase != Phase.READY) return
        phase = Phase.WORKING
        try {
            // Only WILL_REMOVE rows (revoke command) and OLD_SERVER rows (fallback path) are acted
            // on. All other rows keep their preview state for finish.
            rows.toList().filter {
                it.state == RevokeState.WILL_REMOVE || it.state == RevokeState.OLD_SERVER
            }.forEach {
                it.state = RevokeState.CHECKING
                it.note = ""
                ask(d, it, yes = true)
            }
            // finish judges every row, including the ones that were not acted on.
            finish(d)
        } finally {
            // The phase reaches DONE even when a call throws.
            phase = Phase.DONE
        }
    }

    /** Asks the unreachable and failed rows again, without starting over. */
    suspend fun retry() {
        val d = device ?: return
        phase = Phase.WORKING
        try {
            rows.toList().filter {
                // These rows are asked with yes on straight away, with no fresh preview first.
                it.state == RevokeState.UNREACHABLE || it.state == RevokeState.FAILED
            }.forEach {
                it.state = RevokeState.CHECKING
                it.note = ""
                ask(d, it, yes = true)
            }
            finish(d)
        } finally {
            phase = Phase.DONE
        }
    }

    private suspend fun ask(d: EnrolledDevice, r: RevokeRow, yes: Boolean) {
        val s = r.server
        if (!askable(s)) {
            r.state = RevokeState.UNREACHABLE
            r.note = ("This device has no SSH way into " + s.name +
                ", so ${d.name} could not be asked to leave it. Remove its key there by hand.")
            return
        }
        if (c.reach[s.id] == Reach.WAITING_UNLOCK) {
            r.state = RevokeState.UNREACHABLE
            r.note = "${s.name} is waiting for its disk password. Unlock it first."
            return
        }
        val res = withContext(c.p.io) {
            c.ssh.run(SshCall(
                SshTo.OfServer(s), c.bank.who(s),
                "sh -s", LpCli.script(words(d, yes), timeoutSec = 30), 45_000,
            ))
        }
        val doc = RevokeDoc.parse(res.out)
        r.raw = (res.out + "\n" + res.err).trim().take(4000)

        // OpenSSH exits with 255 on connection errors, and this is treated like a timeout.
        if (res.exit == 255 || res.timedOut) {
            r.state = RevokeState.UNREACHABLE
            r.note = "${s.name} didn't answer. It is tried again when you press Try again."
            return
        }
        // The && binds first, so the fallback is used when the no-CLI marker appears, or when no
        // JSON was parsed and the exit code is not 64. Exit 64 without JSON becomes FAILED below.
        if (res.out.contains("lp-no-cli") || doc == null && res.exit != 64) {
            older(d, r, yes); return
        }
        if (doc == null) {
            r.state = RevokeState.FAILED
            r.note = "The server didn't take the request."
            return
        }

        r.lines = RevokeView.lines(doc, d.name)
        r.state = RevokeView.state(doc)
        // user is set only when the key was found. remember uses it, and it is the account
        // otherHolders leaves out.
        if (doc.keyFound) r.user = c.users.appLogin(s)

        if (!yes && doc.keyAction == "refused" && doc.keyRefused == "last_key") {
            r.note = "Add another key to ${s.name} first (Users or SSH keys), then revoke."
        }
        if (yes && r.state == RevokeState.FAILED) {
            r.note = if (doc.keyAction == "refused") "The key stays." else "Part of it didn't work."
        }
        // Recorded only after a real run that reports the key removed.
        if (yes && doc.keyRemoved) remember(d, r)
        // A real run also clears the key from other accounts; a preview lists which
        // other accounts hold it.
        if (yes) sweep(s, d, r) else {
            val names = otherHolders(s, d, r.user)
            if (names.isNotEmpty()) {
                r.lines = r.lines + RevokeLine("key",
                    "SSH key will also be removed from " + names.joinToString(", "))
            }
        }
    }

    /** Names of the other users on the server that hold a key with this device's fingerprint. */
    private suspend fun otherHolders(s: Server, d: EnrolledDevice, except: String): List<String> {
        // A non-null result from load is treated as a failure, as in older, and gives no names.
        if (c.users.load(s) != null) return emptyList()
        return (c.users.users(s) ?: emptyList())
            .filter { it.name != except && it.keys.any { k -> k.fp == fp(d) } }
            .map { it.name }
    }

    /** Removes the device's key from every account on the server and notes which
     * accounts were cleaned and which still hold it. */
    private suspend fun sweep(s: Server, d: EnrolledDevice, r: RevokeRow) {
        // Without a parseable public key there is no body to search for, so the sweep is skipped.
        val body = KeyFacts.parsePub(d.sshPublic, c.p.crypto)?.body ?: return
        val res = withContext(c.p.io) {
            c.ssh.run(SshCall(
                SshTo.OfServer(s), c.bank.who(s),
                "sh -s", UsersHub.removeEverywhere(body), 40_000,
            ))
        }
        // The script reports each account on a marker line, and lp-left means the key is still
        // there.
        val left = res.out.lines().filter { it.startsWith("lp-left ") }.map { it.removePrefix("lp-left ") }
        val got = res.out.lines().filter { it.startsWith("lp-cleaned ") }.map { it.removePrefix("lp-cleaned ") }
        // Any leftover account forces FAILED, which finish counts as kept. When only cleaned
        // accounts are reported, a NOTHING row becomes DONE.
        if (left.isNotEmpty()) {
            r.state = RevokeState.FAILED
            r.note = "The key is still in " + left.joinToString(", ") + "'s file."
        } else if (got.isNotEmpty()) {
            r.lines = r.lines + RevokeLine("key", "Also removed from " + got.joinToString(", "))
            if (r.state == RevokeState.NOTHING) r.state = RevokeState.DONE
        }
    }

    /** Fallback for servers without the revoke command: finds the account holding the
     * device's key and removes it through the users panel. */
    private suspend fun older(d: EnrolledDevice, r: RevokeRow, yes: Boolean) {
        val s = r.server
        // When the user list cannot be loaded, the row becomes UNREACHABLE with that message.
        c.users.load(s)?.let { r.state = RevokeState.UNREACHABLE; r.note = it; return }
        // Only the first matching account is handled here, and sweep covers any others on a real
        // run.
        val holder = c.users.users(s)
            ?.firstOrNull { u -> u.keys.any { k -> k.fp == fp(d) } }
        val vpnNote = if (vpnKey(d) != null) "The VPN device needs ZalvoTix 0.10.58." else ""
        if (holder == null) {
            r.state = RevokeState.NOTHING
            r.lines = listOf(RevokeLine("key", "No SSH key of " + d.name + " is on this server"))
            r.note = vpnNote
            return
        }
        r.user = holder.name
        val block = c.users.refusal(s, holder.name, "removekey", fp(d))
        if (!yes) {
            r.lines = listOf(RevokeLine("key",
                block ?: ("SSH key will be removed from " + holder.name), block != null))
            // OLD_SERVER lets apply pick the row later, while REFUSED is counted as kept by
            // finish.
            r.state = if (block == null) RevokeState.OLD_SERVER else RevokeState.REFUSED
            r.note = listOf("Needs ZalvoTix 0.10.58.", vpnNote)
                .filter { it.isNotBlank() }.joinToString(" ")
            return
        }
        val err = c.users.removeKey(s, holder.name, fp(d))
        // If sweep sets FAILED, the branch below is skipped and sweep's note stays.
        if (err == null) sweep(s, d, r)
        if (err == null && r.state != RevokeState.FAILED) {
            r.state = RevokeState.DONE
            r.lines = listOf(RevokeLine("key", "SSH key removed from " + holder.name))
            r.note = vpnNote
            remember(d, r)
        } else if (err != null) {
            r.state = RevokeState.FAILED
            r.note = err
        }
    }

    /**
     * The key is stored under the row's user, falling back to the app login when that is blank.
     */
    private fun remember(d: EnrolledDevice, r: RevokeRow) {
        KeyFacts.parsePub(d.sshPublic, c.p.crypto)?.let {
            c.users.remember(
                r.server, r.user.ifBlank { c.users.appLogin(r.server) },
                it, "Device removed")
        }
        c.users.log(r.server, "Device removed: ${d.name}")
    }

    /** Drop the device only when every server let go of it. Otherwise keep it on, with
     * the servers that kept it still listed. */
    private fun finish(d: EnrolledDevice) {
        // Rows in NOTHING, DONE or any other state count as having let go.
        val kept = rows.filter {
            it.state == RevokeState.UNREACHABLE || it.state == RevokeState.FAILED ||
                it.state == RevokeState.REFUSED
        }
        val gone = rows.filter { it.state == RevokeState.DONE }.map { it.server.id }.toSet()
        // If the device is no longer in the settings, finish changes nothing and shows no message.
        val keepD = c.settings.enrolled.firstOrNull { it.id == d.id } ?: return
        if (kept.isEmpty()) {
            // Nothing kept the device: its VPN key, VPN entry and enrollment go.
            vpnOf(d)?.let { vpn -> c.p.secrets.delete("vpnkey:" + vpn.id) }
            val s0 = c.settings
            val devices = s0.enrolled.filter { it.id != d.id }
            val vpn = s0.vpnDevices.filter { it.id != vpnOf(d)?.id }
            c.updateSettings(s0.copy(enrolled = devices, vpnDevices = vpn))
            c.secretsRev++
            c.say(d.name + " was taken off " + plural(rows.size) + ".")
        } else {
            val s0 = c.settings
            // Only the servers with DONE rows are dropped. For example, if the device was enrolled
            // on A and B, and A is DONE while B is FAILED, its server list becomes [B] and the
            // message says it is still on B.
            val devices = s0.enrolled.map {
                if (it.id == d.id) keepD.copy(servers = keepD.servers.filter { s -> s !in gone })
                else it
            }
            c.updateSettings(s0.copy(enrolled = devices))
            c.say(d.name + " is still on " + kept.joinToString(", ") { it.server.name } + ".", true)
        }
    }

    /**
     * plural(1) gives "1 server" and plural(3) gives "3 servers". The count passed in covers every
     * row, including NOTHING rows.
     */
    private fun plural(n: Int): String = if (n == 1) "1 server" else "$n servers"
}
