package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import kotlin.text.Regex

/**
 * Brings a server's private network back when it stops answering.
 *
 * First it hands the network over again. When the server still does not answer, it repairs
 * the server over SSH and hands the network over once more. When that is not possible or
 * does not help, what is left is to pair again.
 */
class SelfHealHub internal constructor(private val c: Controller) {

    /** Where each server is in the fixing. */
    enum class Phase { WORKING, PAIR_AGAIN }

    val phase = mutableStateMapOf<String, Phase>()

    /** The last run of what happened, one line each. */
    val detail = mutableStateMapOf<String, String>()

    /**
     * The re-hand: syncs the networks, then probes the server up to four times, two seconds
     * apart, until it answers on the private network. Replaceable.
     */
    internal var reHand: (suspend (org.zalvotix.admin.model.Server) -> Boolean) = { server ->
        c.networks.syncNow()
        var ok = false
        var tries = 0
        while (!ok && tries < 4) {
            // A failed probe is swallowed; only answeredOnVpn decides. The delay also follows the
            // last failed try, so four misses wait about 8 seconds in all.
            withContext(c.p.io) { runCatching { c.pair.probe(server) } }
            ok = c.pair.answeredOnVpn(server.id)
            if (!ok) delay(2_000)
            tries++
        }
        ok
    }

    /** The repair step, by default [defaultRepair]. Replaceable. */
    internal var repairWay: (suspend (org.zalvotix.admin.model.Server) -> Pair<HealRepair, String>) =
        { server -> defaultRepair(server) }

    /** Allowed shape of a device id before it goes into a shell command. */
    private val idRx = Regex("[A-Za-z0-9_-]{1,40}")

    /** True when a paired server's network is wrong, off or blocked. */
    fun needs(s: Server): Boolean {
        // Unpaired servers and servers with no known network never need a fix.
        s.paired ?: return false
        val net = c.networks.forServer(s.id) ?: return false
        return when (c.networks.state(net)) {
            is NetState.Wrong, is NetState.Off, is NetState.Blocked -> true
            else -> false
        }
    }

    /** True while a fix is under way, waits for pairing again, or is needed. */
    fun showing(s: Server): Boolean = phase[s.id] != null || needs(s)

    /** Starts a fix unless one is already running for this server. */
    fun fix(s: Server) {
        // The phase is set before launching, so a second call sees WORKING and returns. A server
        // left in PAIR_AGAIN may start a new fix.
        if (phase[s.id] == Phase.WORKING) return
        phase[s.id] = Phase.WORKING
        detail.remove(s.id)
        c.scope.launch {
            // NETWORK and REPAIRED both clear the phase and report success.
            when (run(s)) {
                HealOutcome.PAIR_AGAIN -> phase[s.id] = Phase.PAIR_AGAIN
                else -> {
                    phase.remove(s.id)
                    c.say("Reconnected ${s.name}'s private network.")
                }
            }
        }
    }

    /**
     * One pass of the whole fix, returning what it reached. The steps taken are left in
     * [detail].
     */
    suspend fun run(s: org.zalvotix.admin.model.Server): HealOutcome {
        val trail = ArrayList<String>()

        if (reHand(s)) {
            detail[s.id] = "Handed the private network over again, and ${s.name} answered."
            return HealOutcome.NETWORK
        }
        trail.add("Handed the private network over again: no answer from ${s.name}.")

        // NO_WAY and PAIR_AGAIN both end in pairing again; only MENDED leads to a second
        // hand-over.
        val (way, line) = repairWay(s)
        trail.add(line)
        if (way != HealRepair.MENDED) {
            trail.add("Pairing again keeps this device's key and name, so nothing else changes.")
            detail[s.id] = trail.joinToString("\n")
            return HealOutcome.PAIR_AGAIN
        }

        // Mended: hand the network over again.
        if (reHand(s)) {
            trail.add("Handed the network over again after the repair: ${s.name} answered.")
            detail[s.id] = trail.joinToString("\n")
            return HealOutcome.REPAIRED
        }
        trail.add("Still no answer after the repair.")
        trail.add("Pairing again keeps this device's key and name, so nothing else changes.")
        detail[s.id] = trail.joinToString("\n")
        return HealOutcome.PAIR_AGAIN
    }

    /** Clears this server's phase and opens the installer on the HAVE_LP path. */
    fun pairAgain(s: org.zalvotix.admin.model.Server) {
        // Only the phase is cleared; detail keeps the last run's trail.
        phase.remove(s.id)
        c.installer.open()
        c.installer.choose(PathId.HAVE_LP)
    }

    /**
     * Repairs the server over SSH and tells whether it mended, needs pairing again, or had
     * no way to try.
     */
    private suspend fun defaultRepair(s: org.zalvotix.admin.model.Server): Pair<HealRepair, String> {
        val pr = s.paired
            ?: return HealRepair.NO_WAY to "This server isn't paired."
        if (!c.hasSsh(s)) {
            return HealRepair.NO_WAY to "No other way in: this device has no SSH way to ${s.name}."
        }
        if (!c.backupServers.isBackupServer(s)) {
            // Not a backup server: repair through the pairing's health check.
            return when (val r = withContext(c.p.io) { c.pair.health.repair(s) }) {
                is AppResult.Ok ->
                    HealRepair.MENDED to "Reached ${s.name} over SSH and gave this device a new key there."
                is AppResult.Err -> {
                    // Only these three codes mean pairing again; any other error is NO_WAY.
                    val gone = r.code in setOf("device_gone", "no_ssh_key", "other_server")
                    (if (gone) HealRepair.PAIR_AGAIN else HealRepair.NO_WAY) to r.message
                }
            }
        }
        // matches needs the whole id to fit, so a quote, space or semicolon fails here, before the
        // id reaches the quoted shell argument. Non-backup servers never get this far.
        if (!idRx.matches(pr.deviceId)) {
            return HealRepair.NO_WAY to "This device's id on ${s.name} looks wrong."
        }
        // The device id was checked against idRx above, so plain single quotes are enough.
        val cmd = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\$S librebackup app repair '${pr.deviceId}' --json 2>&1\n"
        val r = c.caps.run(s, cmd, 60)
        // Exit 255 is taken as SSH itself failing to connect, not as the repair's own result.
        if (r.exit == 255) return HealRepair.NO_WAY to "Couldn't reach ${s.name} over SSH."
        // Output that is not JSON is read as a server too old for this command.
        val json = LpCli.json(r.out) ?: return HealRepair.NO_WAY to
                "${s.name} didn't understand the repair. It may need a newer LibreBackup."
        // Only an explicit false counts as refused; a missing or non-boolean "ok" falls through.
        if (((json["ok"] as? JsonPrimitive)?.booleanOrNull) == false) {
            return HealRepair.NO_WAY to "${s.name} refused the repair."
        }
        // A missing or malformed "pairAgain" counts as empty, so the result is MENDED.
        val pairAgain = (json["pairAgain"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
        return if (pr.deviceId in pairAgain) {
            HealRepair.PAIR_AGAIN to "Reached ${s.name} over SSH: this device's private network " +
                "there is gone."
        } else {
            HealRepair.MENDED to "Reached ${s.name} over SSH and mended this device's login and network."
        }
    }

    /** Drop the phase and detail kept for a server. */
    fun forget(id: String) {
        phase.remove(id); detail.remove(id)
    }
}
