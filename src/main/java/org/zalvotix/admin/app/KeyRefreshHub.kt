package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.KeyAnswer
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PlainWg
import org.zalvotix.admin.vpn.PlainWgStatus
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

/**
 * Refreshes this device's VPN key on every server that knows it, and keeps the old key wherever a server refuses.
 *
 * Only a device can refresh its own key, since only it holds the private key; another device is asked to do it through
 * [request]. A ZalvoTix server takes the new key through its CLI and reports whether it was confirmed; a plain WireGuard
 * server gets a script that puts the old key back by itself when the new one isn't confirmed in time.
 */
class KeyRefreshHub(private val c: Controller) {

    val steps = mutableStateListOf<RefreshStep>()
    var running by mutableStateOf(false)
    var device by mutableStateOf<String?>(null)
    /** Which servers still use the old key after a failed run. */
    var message by mutableStateOf("")

    /** How long to wait between looks at a server. */
    var pollMs = 2_000L
    var waitMs = 90_000L

    // --- policy ----------------------------------------------------------------------------------------------------------------

    fun days(): Int {
        val d = c.settings.keyRefreshDays
        // Falls back to 90 when the setting is unset or not one of KeyAge.CHOICES.
        return if (d != null && d in KeyAge.CHOICES) d else 90
    }

    fun setDays(v: Int) { c.updateSettings(c.settings.copy(keyRefreshDays = v)) }

    private fun modeKey(d: VpnDevice) = "vpnkey:${d.id}"

    fun mode(d: VpnDevice): StepMode {
        val saved = c.settings.stepModes[modeKey(d)] ?: return StepMode.AUTO
        // An unknown saved name counts as AUTO.
        return StepMode.values().firstOrNull { it.name == saved } ?: StepMode.AUTO
    }

    fun setMode(d: VpnDevice, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(d) to m.name)))
    }

    // --- state -----------------------------------------------------------------------------------------------------------------

    fun isThisDevice(d: VpnDevice) = c.networks.me()?.id == d.id

    fun due(d: VpnDevice) = KeyAge.due(d, c.p.now(), days())

    fun line(d: VpnDevice) = KeyAge.line(d, c.p.now())

    fun status(d: VpnDevice): String = when {
        // A request shows as waiting on the other devices, and as who asked on the device itself.
        d.refreshRequestedAt > 0 && !isThisDevice(d) -> "Waiting for ${d.name}"
        d.refreshRequestedAt > 0 -> "Refresh requested by ${d.refreshRequestedBy.ifBlank { "another device" }}"
        mode(d) != StepMode.AUTO && due(d) -> "Due for a refresh"
        else -> line(d)
    }

    private fun tell(title: String, body: String) = c.notices.tell(title, body)

    private fun fresh(deviceId: String) = c.devices.devices.firstOrNull { it.id == deviceId }

    private fun save(d: VpnDevice) =
        c.updateSettings(c.settings.copy(vpnDevices = c.settings.vpnDevices.map { if (it.id == d.id) d else it }))

    /** Ask another device to refresh. This one cannot do it: it does not hold the private key. */
    fun request(d: VpnDevice) {
        if (isThisDevice(d)) return
        save(d.copy(refreshRequestedAt = c.p.now(), refreshRequestedBy = c.enroll.deviceName()))
        c.say("Asked ${d.name} to refresh its VPN key. It does it the next time its app runs.")
    }

    // --- the refresh -----------------------------------------------------------------------------------------------------------

    /** Refreshes this device's own key [d] and gives its new config; a problem is thrown with its words. */
    suspend fun refreshHere(d: VpnDevice): String {
        refresh(d)?.let { throw IllegalStateException(it) }
        val now = fresh(d.id) ?: throw IllegalStateException("That device isn't in the list.")
        return c.devices.config(now) ?: throw IllegalStateException("The config for ${now.name} couldn't be made.")
    }

    /** Refresh this device's VPN key everywhere, or leave it where it is. Returns why it did not, or null. */
    suspend fun refresh(d0: VpnDevice, why: String = ""): String? {
        if (running) return "A refresh is already running."
        // A device without a deviceId gets this device's one before it goes on.
        var d = fresh(d0.id) ?: return "That device isn't in the list."
        if (d.deviceId == null && isThisDevice(d)) {
            save(d.copy(deviceId = c.enroll.deviceId()))
            // Re-read after the save so d is the stored copy with the deviceId.
            d = fresh(d.id)!!
        }
        if (!isThisDevice(d)) return "A device's key is refreshed on that device."
        if (!c.networks.available) return "Networks run by the app are not on this system yet."
        if (c.devices.privateKey(d) == null) return "This device's VPN key isn't on this device."
        // Only SSH or WireGuard peers whose server is still listed are refreshed.
        val peers = d.peers.filter { p -> (p.via == "ssh" || p.via == "wg") && c.servers.any { it.id == p.serverId } }
        if (peers.isEmpty()) return "No server knows this device through SSH, so there is nothing to refresh here."

        running = true
        device = d.id
        message = ""
        steps.clear()
        // Steps are built in the same order as peers, so steps[i] belongs to peers[i] in the loop
        // below.
        peers.forEach { p -> steps.add(RefreshStep(c.servers.first { it.id == p.serverId })) }
        tell("Refreshing this device's VPN key.", "The connection may pause for a second." + (if (why.isBlank()) "" else " ($why)"))

        try {
            // A peer already on the new key means an earlier run got that far: carry on with the key it kept.
            val pending = peers.any { it.newKey }
            // keepNewKey stores the new private key before any server is changed. A rerun after a
            // partial failure must reuse that same key, since servers whose peer is marked newKey
            // accept only it.
            val keptNew = if (pending) c.p.secrets.get("vpnkey:${d.id}:new") else null
            // This returns before any server is touched.
            if (pending && keptNew == null) {
                return "Some servers already have the new key, but this device no longer holds it, so it can't carry on safely. Nothing was changed."
            }
            val fresh2: WgKeys = if (keptNew != null) {
                val pub = Wg.publicOf(c.p.crypto, keptNew)
                    ?: return "The new key this device kept is damaged, so it can't carry on safely. Nothing was changed."
                WgKeys(keptNew, pub)
            } else {
                // The new key is kept before any server is changed, so a run that stops partway
                // can still carry on.
                Wg.generate(c.p.crypto).also { c.devices.keepNewKey(d, it.privateKey) }
            }

            var failed: String? = null
            for ((i, p) in peers.withIndex()) {
                val step = steps[i]
                if (p.newKey) {
                    step.state = RefreshStep.State.DONE
                    step.note = "Already on the new key"
                    continue
                }
                step.state = RefreshStep.State.WORKING
                // The first error ends the loop.
                val error = one(d, p, step.server, fresh2.publicKey, fresh2.privateKey)
                if (error != null) {
                    failed = error
                    step.state = RefreshStep.State.FAILED
                    step.note = error
                    // Servers after the failed one are never touched. Together with the failed
                    // step they make up the list in message.
                    steps.drop(i + 1).forEach { it.state = RefreshStep.State.SKIPPED; it.note = "Not changed" }
                    break
                }
                step.state = RefreshStep.State.DONE
                step.note = "New key works"
            }

            // The device as stored now.
            val now = fresh(d.id) ?: return "That device isn't in the list."

            return if (failed == null) {
                c.devices.keepPrivateKey(d, fresh2.privateKey)
                c.devices.dropNewKey(d)
                val at = c.p.now()
                save(now.copy(
                    publicKey = fresh2.publicKey,
                    peers = now.peers.map { it.copy(newKey = false) },
                    keyChangedAt = at, refreshRequestedAt = 0, refreshRequestedBy = ""))
                // The override is cleared only after the new private key is stored. d still holds
                // the old public key, which goes to history.
                c.networks.keyOverride.clear()
                c.secretsRev++
                history(d, d.publicKey, peers.first().serverId)
                tell("VPN key refreshed.", "Everything is working.")
                // now was read before the save above cleared the request, so this fires only when
                // this run answered a request.
                if (now.refreshRequestedAt > 0) done(now)
                null
            } else {
                val left = steps.count { it.state != RefreshStep.State.DONE }
                val rest = steps.filter { it.state != RefreshStep.State.DONE }.joinToString(", ") { it.server.name }
                // For example, with "nas" and "vps" left this reads "nas, vps still use the old
                // key"; with one server left, "uses".
                message = "$rest still use${if (left == 1) "s" else ""} the old key."
                tell("The new key didn't work, so the old one is back.", message)
                failed
            }
        } finally {
            running = false
        }
    }

    /** Put [newPub] on one server and prove it works from this device. Returns an error, or null. */
    private suspend fun one(d: VpnDevice, p: DevicePeer, s: Server, newPub: String, newPriv: String): String? {
        val netId = c.networks.netIdOf(p.serverId)
        val caps = c.caps.of(s)

        // Start the change on the server.
        val poll: suspend () -> String
        // The plain route starts at "pending", so the loop polls at least once.
        var status = "pending"
        if (caps != null && caps.basic) {
            val (runId, refusal) = startPlain(d, s, caps, newPub)
            if (refusal != null) return refusal
            val id = runId
            poll = {
                val out = c.caps.run(s, PlainWg.statusScript(id), 30).out
                when (val st = PlainWg.parseStatus(out)) {
                    PlainWgStatus.Confirmed -> "confirmed"
                    PlainWgStatus.Reverted -> "reverted"
                    is PlainWgStatus.Failed -> "failed:${st.why}"
                    else -> "pending"
                }
            }
        } else if (LpCli.plainValue(p.remoteName)) {
            // The server gets 60 seconds to see the new key confirmed. waitMs is longer, so the
            // loop can still see a revert.
            val out = mutableListOf("security", "device", "key", p.remoteName, newPub, "--confirm-within", "60")
            d.deviceId?.let { out += "--device-id"; out += it }
            out += "--json"
            val r = c.health.lp(s, *out.toTypedArray(), timeoutSec = 40)
            val ans = KeyAnswer.parse(r.out)
            if (r.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."
            // 255 is the exit code ssh itself uses for connection errors.
            if (r.exit == 255) return "Couldn't reach ${s.name} over SSH."
            // Checked after the lp-no-cli and SSH checks, so an unparsable answer is blamed on the
            // CLI version only when those did not match.
            if (ans == null) return "Needs ZalvoTix 0.10.59."
            if (ans.status == "reverted") return "${s.name} put the old key back."
            status = ans.status
            poll = {
                val st = c.health.lp(s, "security", "device", "key-status", p.remoteName, "--json", timeoutSec = 30)
                KeyAnswer.parse(st.out)?.status ?: status
            }
        } else {
            return "The name ${s.name} uses for this device looks wrong."
        }

        // Now this device tunnels with the new key too.
        c.networks.keyOverride[netId] = newPriv
        c.networks.syncNow()

        var waited = 0L
        // Stops on confirmed, reverted, any "failed:" status, or time. With pollMs 2000 and waitMs
        // 90000 that is at most 46 polls, about 92 seconds.
        while (status != "confirmed" && status != "reverted" && !status.startsWith("failed") && waited <= waitMs) {
            delay(pollMs); waited += pollMs
            status = poll()
        }

        if (status == "confirmed") {
            // The new key works on this server: mark its peer.
            val cur = fresh(d.id)!!
            save(cur.copy(peers = cur.peers.map { if (it.serverId == p.serverId) it.copy(newKey = true) else it }))
            // Kept: this server now takes only the new key. The stored private key changes only in
            // refresh, once every server has succeeded, and the overrides are cleared there.
            c.networks.keyOverride[netId] = newPriv
            return null
        }

        // Back to the old key here.
        c.networks.keyOverride.remove(netId)
        // Syncing after the override is removed puts the tunnel back on the old key.
        c.networks.syncNow()
        return when {
            status.startsWith("failed") -> "${s.name} couldn't change the key: ${status.removePrefix("failed:").trim()}."
            status == "reverted" -> "The new key didn't work on ${s.name}, so the old one is back."
            else -> "${s.name} didn't confirm the new key in time. The server puts the old key back by itself."
        }
    }

    /** Begin a plain change. Returns the run id, or why it could not be started. */
    private suspend fun startPlain(d: VpnDevice, s: Server, caps: Capabilities, newPub: String): Pair<String, String?> {
        // With a refusal the run id is "" and is never used.
        if (!caps.canAct) return "" to (caps.sudoNote ?: "${s.name} needs root or passwordless sudo to change a WireGuard key.")
        if (!caps.wg) return "" to "WireGuard isn't installed on ${s.name}."
        val find = c.caps.run(s, PlainWg.findScript(d.publicKey), 40)
        if (find.exit == 255) return "" to "Couldn't reach ${s.name} over SSH."
        val hits = PlainWg.parseFind(find.out) ?: return "" to "${s.name} didn't answer the WireGuard question."
        if (hits.isEmpty()) return "" to "No WireGuard config on ${s.name} lists this device's key."
        // With several matching interfaces the change is refused rather than guessed.
        if (hits.size > 1) return "" to "More than one WireGuard interface on ${s.name} lists this device's key. " +
            "Refresh it there by hand."
        if (!hits.single().live) return "" to "${hits.single().iface} isn't running on ${s.name}, so a key can't be proven there."
        // Six random bytes become a 12-character lowercase hex run id; the mask stops negative
        // bytes from sign-extending, so -1 gives "ff", not "ffffffff".
        val id = c.p.crypto.randomBytes(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val start = c.caps.run(s, PlainWg.startScript(hits.single().iface, d.publicKey, newPub, 60, id), 40)
        if (start.exit == 255) return "" to "Couldn't reach ${s.name} over SSH."
        // Shows the last non-blank line of stderr and then stdout, cut to 140 characters.
        if ("started" !in start.out) return "" to ((start.err + "\n" + start.out).lineSequence()
            .map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(140) ?: "${s.name} refused.")
        return id to null
    }

    private fun history(d: VpnDevice, oldPub: String, serverId: String) {
        // Only the newest 500 entries are kept.
        c.updateSettings(c.settings.copy(keyHistory = (c.settings.keyHistory + KeyHistory(
            fp = oldPub,
            type = "wireguard",
            comment = d.name,
            publicLine = oldPub,
            serverId = serverId,
            user = d.name,
            added = d.createdAt,
            removed = c.p.now(),
            why = "Replaced (key refresh)",
            by = c.enroll.deviceName())).takeLast(500)))
    }

    private fun done(d: VpnDevice) {
        c.notices.tell("VPN key refreshed on ${c.enroll.deviceName()}",
            "${d.refreshRequestedBy.ifBlank { "Another device" }} asked for it. Everything is working.")
    }

    // --- the policy run: only on this device -----------------------------------------------------------------------------------

    /** Whether it is between 1 and 6 in the morning, local time. */
    fun quietNow(): Boolean {
        // The hour is taken from epoch milliseconds plus the local offset. For example, 27 hours
        // gives 27 % 24 = 3, which is quiet.
        val hour = (((c.p.now() + c.notices.offsetMs()) / 3_600_000) % 24).toInt()
        // This covers 01:00 to 05:59.
        return hour in 1..5          // 1-5 am, local
    }

    /** A scheduled run may go now: in quiet hours, or once the key is more than two weeks past due. */
    private fun quiet(): Boolean {
        if (quietNow()) return true
        val mine = me() ?: return false
        // A zero since never counts as overdue. With 90 days, a key qualifies outside quiet hours
        // after 104 days.
        return KeyAge.since(mine) > 0 && c.p.now() - KeyAge.since(mine) > (days() + 14) * 86_400_000L
    }

    fun tick() {
        if (running) return
        val mine = me() ?: return
        val now = c.p.now()
        val fd = fresh(mine.id) ?: return
        // A device asked for this one. That is a request, not an overdue schedule, so it runs whatever local hour it is and
        // whatever the schedule does.
        if (fd.refreshRequestedAt > 0) { c.scope.launch { refresh(fd, "asked by ${fd.refreshRequestedBy.ifBlank { "another device" }}") }; return }

        // Only AUTO runs on a schedule. Other modes only show "Due for a refresh".
        if (mode(fd) == StepMode.AUTO && KeyAge.due(fd, now, days()) && quiet()) {
            c.scope.launch { refresh(fd, "it is more than ${days()} days old") }
        }
        // A request this device sent is answered once the other device's key has changed since the request.
        for (d in c.devices.devices) {
            // Only requests sent under this device's name are cleared here.
            if (d.id != mine.id && d.refreshRequestedAt > 0 &&
                d.refreshRequestedBy == c.enroll.deviceName() && KeyAge.since(d) >= d.refreshRequestedAt) {
                c.notices.tell("Done on ${d.name}", "Its VPN key was refreshed. Everything is working.")
                save(d.copy(refreshRequestedAt = 0, refreshRequestedBy = ""))
            }
        }
    }

    private fun me() = c.networks.me()
}
