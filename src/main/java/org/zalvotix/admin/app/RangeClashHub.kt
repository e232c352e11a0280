package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Cidr
import org.zalvotix.admin.vpn.WgConfFile

/**
 * Finds servers whose private VPN range overlaps another range this
 * device can see, and asks a server to move to a free one.
 */
class RangeClashHub(private val c: Controller) {

    /** The address space new /24 ranges are picked from. */
    private val pool = Cidr.parse("100.64.0.0/10")!!

    /** The id of the server being moved, or null. One at a time. */
    var busy by mutableStateOf<String?>(null)

    /** The server's private range as the server reports it. Otherwise
     *  the /24 around this device's first peer for it. */
    private fun serverRange(s: Server): Cidr? {
        c.sshVpn.vpnRange(s)?.let { r ->
            Cidr.parse(r)?.let { return it }
        }

        val mine = c.devices.devices
            .flatMap { it.peers }
            .filter { it.serverId == s.id }
        for (peer in mine) {
            val ip = Cidr.parse(peer.allowedIps) ?: continue
            return Cidr(ip.base and 0xFFFFFF00L, 24)
        }
        return null
    }

    /** Every other range we can see, and what it belongs to. */
    private fun others(except: Server): List<Pair<String, Cidr>> {
        val out = mutableListOf<Pair<String, Cidr>>()

        for (s in c.servers) {
            if (s.id == except.id) continue
            val r = serverRange(s) ?: continue
            out.add(s.name to r)
        }
        for (row in c.networks.rows()) {
            if (row.ofServer || row.full) continue
            for (part in row.range.split(',')) {
                val cidr = Cidr.parse(part.trim()) ?: continue
                // Single addresses (/32) are skipped. Only real ranges count as clashes.
                if (cidr.bits >= 32) continue
                out.add(row.title to cidr)
            }
        }
        val taken = c.devices.devices
            .flatMap { it.peers }
            .map { it.address }
            .toSet()
        for ((title, range) in c.p.net.localRanges()) {
            val cidr = Cidr.parse(range) ?: continue
            // A local range whose address is one of this device's peer addresses is left out.
            if (range.substringBefore('/') in taken) continue
            out.add(title to cidr)
        }

        return out
    }

    /**
     * @return the clash of [s] with the first other range it overlaps,
     *   or null when it doesn't overlap any.
     */
    fun clashOf(s: Server): RangeClash? {
        val mine = serverRange(s) ?: return null
        // Only the first overlap is reported, even when several ranges clash.
        val k = others(s).firstOrNull { it.second.overlaps(mine) } ?: return null
        return RangeClash(s, mine.toString(), k.first)
    }

    fun all(): List<RangeClash> =
        c.servers.mapNotNull { clashOf(it) }

    /** The sentence shown about a clash. */
    fun words(k: RangeClash): String =
        "Its private network (${k.mine}) overlaps ${k.other}. " +
            "One of them won't work."

    /**
     * Pick a /24 inside the pool for [s].
     *
     * It stays free of every other range and of the range [s] already
     * uses. Gives up after 200 tries.
     */
    fun pick(s: Server, random: (Int) -> Int): String? {
        val taken = others(s).map { it.second }.toMutableList()
        // The current range is taken too, so the pick is always a different /24.
        serverRange(s)?.let { taken.add(it) }

        for (attempt in 0 until 200) {
            val n = random(16384)
            val cand = pool.base + n.toLong() * 256
            val cidr = Cidr(cand, 24)
            if (taken.any { it.overlaps(cidr) }) continue
            return cidr.toString()
        }
        return null
    }

    /**
     * Ask [s] to move its private network, then update this device's
     * peer for it.
     *
     * @return null on success, or the words the user reads.
     */
    suspend fun newRange(s: Server): String? {
        if (busy != null) return "Already working on a server."
        // Random index below the bound, built from 4 random bytes.
        val pick = pick(s) { bound ->
            val bytes = c.p.crypto.randomBytes(4)
            var n = 0
            for (b in bytes) {
                // The mask keeps n non-negative, so n % bound falls in 0 until bound.
                n = (n * 31 + (b.toInt() and 0xff)) and 0x7fffffff
            }
            n % bound
        } ?: return "No free range was found."
        if (!LpCli.plainValue(pick)) return "That range looks wrong."

        // Set only after a range is picked, and the finally block always clears it, even on early
        // returns.
        busy = s.id
        try {
            val cmd = arrayOf(
                "security", "vpn", "renumber", "--json",
                "--to", pick,
            )
            val res = c.health.lp(s, cmd, 120)

            // This is checked before the exit code, so a missing CLI gets its own message whatever
            // the exit.
            if (res.out.contains("lp-no-cli")) {
                return "ZalvoTix isn't on ${s.name}."
            }

            // Exit 255 comes from ssh itself: the server was never reached.
            if (res.exit == 255) return "Couldn't reach ${s.name} over SSH."

            if (res.exit != 0) {
                val line = res.out.lineSequence()
                    .map { it.trim() }
                    .lastOrNull { it.isNotEmpty() }
                // The last non-empty output line is shown, cut to 160 characters.
                return line?.take(160) ?: "${s.name} refused."
            }

            val json = LpCli.json(res.out)
                ?: return "${s.name}'s answer could not be read. " +
                    "Its private network may have moved: check Networks."

            // The server has already moved. With no local device or peer for it, there is nothing
            // to update and this still counts as success.
            val device = c.networks.me() ?: return null
            val log = device.peers.firstOrNull { it.serverId == s.id } ?: return null

            val entries = (json["devices"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
            val mine = entries.firstOrNull { entry ->
                (entry["name"] as? JsonPrimitive)?.content == log.remoteName
            }
            val conf = (mine?.get("config") as? JsonPrimitive)?.content
            val parsed = conf?.let { WgConfFile.parse(it) }

            // The first address in the returned config wins. The "new" field is used only when the
            // config gives none.
            val address = parsed?.addresses?.firstOrNull()?.substringBefore('/')
                ?: (mine?.get("new") as? JsonPrimitive)?.content
                ?: return "${s.name} moved to $pick, but this device's new " +
                    "address wasn't in its answer. Add this device again " +
                    "from People."

            val net = parsed?.peers?.firstOrNull()?.allowedIps
                ?.joinToString(", ")?.ifBlank { null }
                ?: "$address/32"

            val moved = log.copy(address = address, allowedIps = net)

            // Replace that one peer and leave the rest alone.
            val st = c.settings
            val devices = st.vpnDevices.map { d ->
                if (d.id != device.id) d
                else d.copy(
                    peers = d.peers.map { p ->
                        if (p.serverId == s.id) moved else p
                    },
                )
            }
            c.updateSettings(st.copy(vpnDevices = devices))

            // Overrides are cleared before syncing so the updated peer is what gets synced.
            c.networks.keyOverride.clear()
            c.networks.syncNow()

            c.health.refresh(s)

            c.notices.tell(
                "${s.name}'s private network moved",
                "It is now ${(json["new_subnet"] as? JsonPrimitive)?.content ?: pick}. " +
                    "Other devices pick up their new settings the same way " +
                    "a key refresh reaches them.",
            )

            return null
        } finally {
            busy = null
        }
    }
}
