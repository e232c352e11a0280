package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.ssh.SshKeys

/**
 Refreshes this device's own SSH key: the new key is added to every server and proven, the
 old one is then removed with the new one, and if anything fails on the way the new key is
 taken off again and the old one is kept. Other devices can be asked to refresh theirs.
 */
class SshRefreshHub(private val c: Controller) {
    companion object {
        /** Age in days after which a key in automatic mode is refreshed without asking. */
        const val AUTO_DAYS = 365L
    }

    /** One server's part of a refresh, for the screen. */
    class Step(val server: Server) {
        var state by mutableStateOf(RefreshStep.State.WAITING)
        var note by mutableStateOf("")
    }

    /** Per-server refresh state for the screen, in the order of the device's servers. */
    val steps = mutableStateListOf<Step>()

    var running by mutableStateOf(false)
    var message by mutableStateOf("")

    private fun me() = c.enroll.me()

    /** Days a key may be kept before it is due. */
    fun days(): Int = c.keyRefresh.days()

    private fun modeKey(d: EnrolledDevice) = "sshkey:${d.id}"

    /**
     * A missing or unknown stored name falls back to automatic mode.
     */
    fun mode(d: EnrolledDevice): StepMode =
        StepMode.values().firstOrNull { it.name == c.settings.stepModes[modeKey(d)] }
            ?: StepMode.AUTO

    fun setMode(d: EnrolledDevice, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(d) to m.name)))
    }

    fun isThisDevice(d: EnrolledDevice) = d.id == c.enroll.deviceId()

    /**
     * Until the key has been refreshed, its age counts from enrollment.
     */
    private fun since(d: EnrolledDevice): Long = d.sshChangedAt.takeIf { it > 0 } ?: d.at

    /** Past its period. */
    fun due(d: EnrolledDevice): Boolean {
        // With neither time recorded, s is 0 and the key is never due.
        val s = since(d)
        // Period in days to milliseconds as a Long, e.g. 90 days is 7,776,000,000 ms.
        return s > 0 && c.p.now() - s > days() * 86_400_000L
    }

    /** In automatic mode and older than [AUTO_DAYS] days. */
    fun autoDue(d: EnrolledDevice): Boolean =
        mode(d) == StepMode.AUTO && since(d) > 0 &&
            c.p.now() - since(d) > AUTO_DAYS * 86_400_000L

    /** What the device list shows about a key. */
    fun status(d: EnrolledDevice): String = when {
        // A pending request wins over every other status; "due" is shown only outside automatic
        // mode, where refreshing happens by itself.
        d.refreshRequestedAt > 0 && !isThisDevice(d) -> "Waiting for ${d.name}"
        d.refreshRequestedAt > 0 ->
            "Refresh requested by " + d.refreshRequestedBy.ifBlank { "another device" }
        mode(d) != StepMode.AUTO && due(d) -> "Due for a refresh"
        d.sshChangedAt > 0 -> "Refreshed ${KeyAge.ago(d.sshChangedAt, c.p.now())}"
        d.at > 0 -> "Made ${KeyAge.ago(d.at, c.p.now())}, not refreshed since"
        else -> "Not recorded"
    }

    /**
     * Replaces the entry with the same id; a device not in the list leaves the settings unchanged.
     */
    private fun save(d: EnrolledDevice) {
        c.updateSettings(
            c.settings.copy(enrolled = c.settings.enrolled.map { if (it.id == d.id) d else it })
        )
    }

    /** Ask another device to refresh. It only acts when it is allowed to generate keys. */
    fun request(d: EnrolledDevice) {
        if (isThisDevice(d)) return
        save(
            d.copy(
                refreshRequestedAt = c.p.now(),
                refreshRequestedBy = c.enroll.deviceName(),
            )
        )
        c.say(
            "Asked ${d.name} to refresh its SSH key. It does it the next time its app runs."
        )
    }

    /** The script that adds [line] on a server. */
    private fun addScript(line: String) = c.keys.addScript(line)

    /**
     Rotate this device's own key. [why] is shown in the notice. Returns null when the menu
     should say nothing, or the sentence to show.
     */
    suspend fun refresh(why: String = ""): String? {
        if (running) return "A refresh is already running."
        val me = me() ?: return "This device isn't enrolled on any server yet."

        // Devices without per-server keys keep theirs in secure storage.
        if (!c.p.device.perServerKeys) {
            return "This phone's SSH key is kept in its secure storage and isn't replaced here."
        }

        // Server ids this device lists that aren't known here, and servers without SSH, are left
        // out.
        val servers = me.servers.mapNotNull { sid -> c.servers.firstOrNull { it.id == sid } }
            .filter { c.hasSsh(it) }
        if (servers.isEmpty()) return "No server has this device's key."
        // Every server must be online before anything changes, so a refresh never starts that
        // can't reach all of them.
        val notReachable = servers.filter { c.reach[it.id] != Reach.ONLINE }
        if (notReachable.isNotEmpty()) {
            return "Can't refresh yet: ${notReachable.joinToString(", ") { it.name }} " +
                "${if (notReachable.size == 1) "isn't" else "aren't"} reachable right now. " +
                "Nothing was changed."
        }

        // With neither a recorded nor a stored public key this is empty, and the parse below
        // returns the "looks wrong" message.
        val oldPublic = me.sshPublic.ifBlank { c.enroll.devicePublic(false) ?: "" }
        val oldWho = c.enroll.deviceWhoPublic() ?: return "This device's key is missing."
        val oldKey = KeyFacts.parsePub(oldPublic, c.p.crypto)
            ?: return "This device's key looks wrong."

        // Set only after every check passes, so the early returns above never leave running stuck;
        // the finally clears it on every return inside the try.
        running = true
        message = ""
        steps.clear()
        // steps is filled in the same order as servers, so steps[i] always belongs to servers[i]
        // in the loops below.
        servers.forEach { steps.add(Step(it)) }
        c.notices.tell(
            "Refreshing this device's SSH key.",
            "Open terminals keep running." + if (why.isBlank()) "" else " ($why)"
        )

        try {
            val fresh = SshKeys.generateLabelled(c.p.crypto) { fp ->
                KeyComment.make(
                    "zalvotix-app",
                    c.servers.firstNotNullOfOrNull { it.paired?.person },
                    me.name,
                    fp
                )
            }
            val newKey = KeyFacts.parsePub(fresh.publicLine, c.p.crypto)
                ?: return "The new key looks wrong."
            // Everything is proven with the NEW key, so prove it with it.
            val newWho = SshWho.Pem(fresh.privatePem)

            // 1. Add it everywhere, and prove it does.
            val done = mutableListOf<Server>()
            for ((i, s) in servers.withIndex()) {
                steps[i].state = RefreshStep.State.WORKING
                val add = addScript(fresh.publicLine)
                    ?: return fail("The new key looks wrong.")
                val r = withContext(c.p.io) {
                    runCatching {
                        c.ssh.run(SshCall(SshTo.OfServer(s), oldWho, "sh -s", add, 40_000))
                    }.getOrNull()
                }
                if (r == null || !r.out.contains("LIBREADMIN_OK")) {
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "${s.name} refused the new key."
                    val rb = rollback(servers, done, newKey.body, oldWho, steps, i)
                    return fail("${s.name} refused the new key. $rb")
                }
                // The server is added to done before the proof, so a key that was installed but
                // fails to log in is still taken off again by the rollback.
                done.add(s)
                if (!withContext(c.p.io) { runCatching { c.enroll.proves(s, newWho) }.getOrDefault(false) }) {
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "${s.name} did not let the new key in."
                    // The failing server is in done here, so the rollback covers i + 1 servers;
                    // after a refused add at i it covers only i, because that server never got the
                    // key.
                    val rb = rollback(servers, done, newKey.body, oldWho, steps, i + 1)
                    return fail("${s.name} did not let the new key log in. $rb")
                }
                steps[i].note = "New key works"
            }

            // 2. Fold it in locally. After this point the new key does the logins, so this does not
            //    happen until every server has it.
            c.enroll.setDeviceKey(fresh.privatePem, fresh.publicLine)
            // This runs only after every server accepted and proved the new key, since from now on
            // logins use it; clearing the request here also ends any pending request for this
            // device.
            save(
                me.copy(
                    sshPublic = fresh.publicLine,
                    sshFp = newKey.fp,
                    sshChangedAt = c.p.now(),
                    refreshRequestedAt = 0,
                    refreshRequestedBy = "",
                )
            )

            // 3. Take the old one off, logging in with the new one.
            val failed = mutableListOf<String>()
            // Removal failures don't stop the loop or undo anything: the new key is already local,
            // so each server is tried and failures are only reported.
            for ((i, s) in servers.withIndex()) {
                val account = c.users.appLogin(s)
                val r = withContext(c.p.io) {
                    c.ssh.run(
                        SshCall(
                            SshTo.OfServer(s), newWho, "sh -s",
                            UsersHub.removeEverywhere(oldKey.body), 40_000
                        )
                    )
                }
                // A server counts as cleaned only with the OK marker and no "lp-left" line, since
                // the old key may remain in some account.
                if (r.out.contains("LIBREADMIN_OK") && !r.out.contains("lp-left")) {
                    steps[i].state = RefreshStep.State.DONE
                    val cleaned = r.out.lines()
                        .filter { it.startsWith("lp-cleaned ") }
                        .map { it.removePrefix("lp-cleaned ") }
                    steps[i].note =
                        "Old key removed" + if (cleaned.size > 1) " from ${cleaned.size} accounts" else ""
                    c.users.remember(s, account, oldKey, "Replaced (key refresh)")
                    c.users.log(s, "Refreshed the SSH key of ${me.name}")
                } else {
                    steps[i].state = RefreshStep.State.FAILED
                    steps[i].note = "The old key is still on ${s.name}"
                    failed.add(s.name)
                }
            }

            // A partial removal still returns the message, although the new key is in use
            // everywhere.
            if (failed.isNotEmpty()) {
                message = "${failed.joinToString(", ")} still " +
                    "${if (failed.size == 1) "has" else "have"} the old key."
                c.notices.tell("SSH key refreshed.", "The new key works everywhere. $message")
                return message
            }
            c.notices.tell("SSH key refreshed.", "Everything is working.")
            return null
        } finally {
            running = false
        }
    }

    /**
     Take the new key back off the servers in [added], check that the old key still logs in
     on every server, and mark the steps up to [upTo] as not changed. Returns what happened,
     for the message.
     */
    private suspend fun rollback(
        all: List<Server>, added: List<Server>, newBody: String, who: SshWho,
        steps: MutableList<Step>, upTo: Int
    ): String {
        val kept = mutableListOf<String>()
        for (s in added) {
            val removed = withContext(c.p.io) {
                runCatching {
                    c.ssh.run(
                        SshCall(
                            SshTo.OfServer(s), who, "sh -s",
                            UsersHub.editKeys(c.users.appLogin(s), null, newBody), 40_000
                        )
                    )
                }.getOrNull()
            }
            // A thrown run (null), a non-zero exit or a missing marker all count as the new key
            // being kept on that server.
            if (removed == null || removed.exit != 0 || !removed.out.contains("LIBREADMIN_OK")) {
                kept.add(s.name)
            }
        }
        val dead = mutableListOf<String>()
        for (s in all) {
            val ok = withContext(c.p.io) {
                // A proof that throws counts as the old key not working, so it lands in the
                // message instead of aborting the rollback.
                runCatching { c.enroll.proves(s, who) }.getOrDefault(false)
            }
            if (!ok) dead.add(s.name)
        }
        // Earlier steps that didn't fail become SKIPPED; steps from upTo on keep their WAITING
        // state.
        for (i in 0 until upTo) if (steps[i].state != RefreshStep.State.FAILED) {
            steps[i].state = RefreshStep.State.SKIPPED
            steps[i].note = "Not changed"
        }
        for ((i, s) in all.withIndex()) {
            if (s.name in kept && i < steps.size) {
                steps[i].state = RefreshStep.State.FAILED
                steps[i].note = "The new key is still on ${s.name}"
            }
        }
        return buildString {
            if (kept.isEmpty() && dead.isEmpty()) {
                append(
                    "Nothing was changed: the new key was taken off again and the old key was " +
                        "checked and works on every server."
                )
            } else {
                append("This device keeps the old key.")
                if (kept.isNotEmpty())
                    append(
                        " The new key could not be taken off ${kept.joinToString(", ")}: remove " +
                            "the line ending in the device's name there."
                    )
                if (dead.isNotEmpty())
                    append(" The old key was not seen to work on ${dead.joinToString(", ")}.")
            }
        }
    }

    private fun fail(msg: String): String {
        message = msg
        c.notices.tell("The new SSH key didn't work, so the old one is kept.", msg)
        return msg
    }

    /** Starts a refresh when one was asked for or is due, and reports refreshes this device asked others for. */
    fun tick() {
        if (running || !c.p.device.perServerKeys) return
        val me = me() ?: return
        if (me.refreshRequestedAt > 0) {
            // A pending request starts a refresh at once, regardless of the quiet window, and the
            // rest of the tick waits for a later call.
            c.scope.launch { refresh("asked by ${me.refreshRequestedBy.ifBlank { "another device" }}") }
            return
        }
        // An automatic refresh only starts in the quiet window.
        if (autoDue(me) && c.keyRefresh.quietNow())
            c.scope.launch { refresh("it is more than a year old") }

        // A device this one asked has refreshed its key: say so and clear the request.
        for (d in c.settings.enrolled) {
            // Only requests this device made, matched by device name, are reported back here.
            if (d.id == me.id || d.refreshRequestedAt <= 0 ||
                d.refreshRequestedBy != c.enroll.deviceName()
            ) continue
            // The request counts as done once the other device's key changed at or after the time
            // it was asked.
            if (d.sshChangedAt >= d.refreshRequestedAt) {
                c.notices.tell(
                    "Done on ${d.name}",
                    "Its SSH key was refreshed. Everything is working."
                )
                save(d.copy(refreshRequestedAt = 0, refreshRequestedBy = ""))
            }
        }
    }
}
