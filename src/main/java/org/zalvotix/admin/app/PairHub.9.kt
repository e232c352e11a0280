package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

class PairHub(
    private val c: Controller,
) {
    private val finishing = mutableStateMapOf<String, String>()        // server id → setup status or error
    private val unlockPending = mutableStateMapOf<String, Long>()      // server id → when the unlock set-up started
    private val unlockFailed = mutableStateMapOf<String, String>()     // server id → why the unlock set-up failed

    /** An unlock set-up still counts as pending for 15 minutes, until the key is in the unlock or it failed. */
    internal fun unlockIsPending(s: Server): Boolean {
        val since = unlockPending[s.id] ?: return false
        // 900_000 ms is 15 minutes.
        return c.p.now() - since < 900_000L &&
            s.paired?.keyInUnlock != true &&
            !unlockFailed.containsKey(s.id)
    }

    /** Waits, backing off, for the server to report its key in the unlock. Returns the failure, if any. */
    internal suspend fun awaitUnlock(s: Server): String? {
        var waited = 0L
        // The waits add up to 171 seconds (2+3+5+8+13+20+4×30) before giving up with whatever
        // failure is recorded.
        for (wait in listOf(2000L, 3000L, 5000L, 8000L, 13000L, 20000L, 30000L, 30000L, 30000L, 30000L)) {
            // A server removed from the list ends the wait with no failure reported.
            val current = c.servers.firstOrNull { it.id == s.id } ?: return null
            if (current.paired?.keyInUnlock == true) {
                unlockPending.remove(current.id)
                return null
            }
            // A recorded failure ends the wait early instead of sleeping on.
            unlockFailed[current.id]?.let { return it }
            withContext(c.p.io) { c.p.sleep(wait) }
            waited += wait
            val fresh = c.servers.firstOrNull { it.id == s.id } ?: return null
            withContext(c.p.io) { load(fresh) }
            c.p.log("unlock set-up " + s.name + ": still pending after " + waited / 1000 + "s")
        }
        val last = c.servers.firstOrNull { it.id == s.id } ?: return null
        // If the key never arrived, the pending mark stays and stops counting after 15 minutes in
        // unlockIsPending.
        if (last.paired?.keyInUnlock == true) unlockPending.remove(last.id)
        return unlockFailed[last.id]
    }

    fun retryFinish(s: Server) {
        // Only the in-progress status blocks a second launch; an error message left in finishing
        // allows a retry.
        if (finishing[s.id] == "Finishing setup") return
        finishing[s.id] = "Finishing setup"
        c.scope.launch { settle(s, true) }
    }

    /** When the private network is expected, waits up to 30 seconds for the server to answer on one
     * of its VPN addresses before finishing the set-up. */
    private suspend fun settle(s: Server, expectNetwork: Boolean) {
        val server = c.servers.firstOrNull { it.id == s.id } ?: return
        if (expectNetwork) {
            val vpn = addressesFor(server).filter { isVpnAddress(it) }
            var answered = false
            var waited = 0
            // Checks every 250 ms from 0 to 30_000 inclusive, so at most 121 checks; no VPN
            // addresses counts as answered.
            while (waited <= 30_000) {
                if (vpn.isEmpty() || answering(server, vpn).isNotEmpty()) {
                    answered = true
                    break
                }
                withContext(c.p.io) { c.p.sleep(250) }
                waited += 250
            }
            if (!answered) {
                finishing[server.id] = "The private network is on, but " + server.name + " has not answered on it yet."
                return
            }
        }
        withContext(c.p.io) { c.refresh(server) }
        load(server)
        finishing.remove(server.id)
    }

    /** This device's WireGuard keys: its own VPN device's if it has one, else a stored pending pair,
     * else a newly generated pair that is stored for next time. */
    private fun pendingWg(): WgKeys {
        val device = c.networks.me()
        if (device != null) {
            val key = c.devices.privateKey(device)
            if (key != null) return WgKeys(key, device.publicKey)
        }
        // Stored as "private|public"; an unreadable or malformed entry falls through to a fresh
        // pair.
        val stored = runCatching { c.p.secrets.get("pair:wg") }.getOrNull()
            ?.split('|')
            ?.takeIf { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() }
        if (stored != null) return WgKeys(stored[0], stored[1])
        val keys = Wg.generate(c.p.crypto)
        // If storing fails, the keys are still used now but a new pair is generated next time.
        runCatching { c.p.secrets.put("pair:wg", keys.privateKey + "|" + keys.publicKey) }
        return keys
    }

    /**
     * Unknown codes get the generic message.
     */
    fun vpnWhy(code: String): String = "Paired, but " + when (code) {
        "host_busy", "lane_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
        "vpn_off" -> "the private network is switched off on this server. Turn it on there, then add this device from Networks."
        else -> "the private network could not be set up. Try again from Networks."
    }

    /**
     * Blank parts are dropped so no empty paragraph is joined in.
     */
    fun advice(): String =
        listOf("Go back to change the link or the code.", detail)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    fun cantReach(name: String): String =
        "Couldn't reach " + name.ifBlank { "the server" } +
            ". Check the server is online and the code is still open, then try again."
}
