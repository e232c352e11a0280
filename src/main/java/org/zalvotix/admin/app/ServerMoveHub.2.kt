package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Plan

class ServerMoveHub(internal val c: Controller) {

    /** While this is off, [loadChoices] does nothing. */
    private var autoResume = false

    /** Free disk per server, in bytes. */
    private val free: SnapshotStateMap<String, Long> = mutableStateMapOf()

    private val rows: SnapshotStateList<MoveRow> = mutableStateListOf()

    /** The servers this source can move to. */
    fun candidates(a: Server): List<Server> = c.servers
        .filter { it.id != a.id }
        // Not a member, reachable over SSH, running ZalvoTix.
        .filter { it.paired?.isMember != true && c.hasSsh(it) && it.runsZalvoTix == true }
        // Backup servers are not move targets.
        .filter { !c.backupServers.isBackupServer(it) }
        .filter { c.reach[it.id] == Reach.ONLINE && c.caps.canAdmin(it) }
        // Skip servers a finished move already went to.
        .filter { server -> moves.none { it.state == "done" && it.aId == server.id } }

    /** Opens the move screen for this server, unless another server's move is under way. */
    fun open(s: Server) {
        active()?.let { m ->
            if (m.aId != s.id) {
                // Sends the user to the active move's screen and returns before any state is
                // reset, so that move is left untouched.
                message = "Another move is under way. Finish it first."; c.screen = Screen.MoveServer(active()!!.aId); return
            }
        }
        source = s; target = null; message = ""; check = null
        needBytes = null; rows.clear(); celebrate = false
        c.screen = Screen.MoveServer(s.id)
        // Reopening the server whose move is active keeps its sizes instead of reloading them.
        if (active()?.aId != s.id) loadSizes(s)
    }

    /** Companies, each with the plans it sells. */
    fun loadChoices() {
        // One load at a time. While autoResume is off, nothing is loaded at all.
        if (choicesBusy || !autoResume) return
        choicesBusy = true
        c.scope.launch {
            try {
                val found = mutableListOf<MoveCompany>()
                for (key in listOf("contabo", "hetzner-cloud", "ovh", "upcloud")) {
                    // Only hosts known to be disconnected are skipped; an unknown state (null)
                    // still loads.
                    val h = c.host(key); if (h.connected == false) continue
                    // Refresh the host's server list unless it is already loading.
                    if (!h.remoteBusy) h.loadRemote()
                    val provider = h.provider.name
                    val subsidiary = OvhCatalogue.subsidiaryFor(c.p.locale)
                    try {
                        val catalogue = withContext(c.p.io) { OvhCatalogue.load(h, subsidiary) }
                        found += MoveCompany(key, provider,
                            catalogue.plans.sortedBy { it.priceMonthly },
                            catalogue.currency, catalogue.listPrice)
                    } catch (e: Exception) {
                        // Fall back to the last saved prices, if any.
                        val staleCatalogue = runCatching { h.provider.stalePlans(subsidiary) }.getOrNull()
                        // A failed catalogue for one host doesn't stop the others. It falls back
                        // to saved prices, or to an empty plan list carrying an error text.
                        if (staleCatalogue != null) found += MoveCompany(key, provider,
                            staleCatalogue.plans.sortedBy { it.priceMonthly },
                            staleCatalogue.currency, staleCatalogue.listPrice, "The last saved prices")
                        else found += MoveCompany(key, provider, emptyList(), "GBP", false, "Couldn't reach $provider.")
                    }
                }
                // Companies are replaced only once every host is done. The finally block clears
                // the busy flag even if the loop throws.
                companies = found
            } finally { choicesBusy = false }
        }
    }

    /** Whether the move fits on this plan's disk. Null if [needBytes] isn't known yet. */
    fun planFits(p: Plan): Boolean? {
        val need = needBytes ?: return null
        // Plan disks are rated by usable(), not raw size. A 100 GB plan gives 100e9 × 9 / 10 − 8e9
        // = 82e9 bytes. Under about 9 GB usable() is negative, so such a plan never fits.
        return usable(p.diskGb) >= room(need)
    }

    /** A plan with no places to order it in is sold out. */
    fun soldOut(p: Plan): Boolean = p.places.isEmpty()

    /** Bytes usable on a disk of [diskGb]: 90% of it, less 8 GB. */
    private fun usable(diskGb: Int): Long = diskGb * 1_000_000_000L * 9 / 10 - 8_000_000_000L

    /** Whether the move fits on that server's disk. Null while [needBytes] or its free space is unknown. */
    fun serverFits(s: Server): Boolean? {
        val need = needBytes ?: return null
        val rooms = free[s.id] ?: return null
        // Existing servers compare measured free bytes directly, without the 90% and 8 GB cut that
        // plans and rent options get.
        return rooms >= room(need)
    }

    /** Servers at connected hosts that this move can go to, as rent options. */
    fun rentOptions(a: Server): List<RentOption> {
        val list = mutableListOf<RentOption>()
        for (key in listOf("contabo", "hetzner-cloud", "ovh", "upcloud")) {
            val hub = c.host(key); if (hub.connected == false) continue
            if (!hub.provider.hasRescue) continue
            if (hub.provider.encryptsFromHelper) continue
            for (rs in hub.remoteList) {
                // Remote servers with no linked server are always offered. The skip rules below
                // apply only to linked ones.
                val server = hub.linked(rs); if (server != null) {
                    // Skip the source, ZalvoTix servers, members, backup servers,
                    // servers a finished move went to, and kept old servers.
                    if (server.id == a.id || server.runsZalvoTix == true) continue
                    if (server.paired?.isMember == true || c.backupServers.isBackupServer(server)) continue
                    if (moves.any { it.state == "done" && it.aId == server.id }) continue
                    if (keptOld(server.id) != null) continue
                }
                list += RentOption(key, hub.provider.name, rs, server)
            }
        }
        return list
    }

    /** Each connected host's wider-rights text, paired with its hub. */
    fun widerRights(): List<Pair<String, HostHub>> =
        listOf("contabo", "hetzner-cloud", "ovh", "upcloud").mapNotNull { key ->
            val h = c.host(key)
            // Unlike the other lists, this one needs connected to be exactly true.
            if (h.connected != true) null else (h.provider.widerRights?.let { it to h })
        }

    /** Whether the move fits on the rent option's disk. Null if either size is unknown. */
    fun rentFits(o: RentOption): Boolean? {
        val need = needBytes ?: return null
        val gb = o.remote.diskGb() ?: return null
        return usable(gb.toInt()) >= room(need)
    }

    /**
     * Gives the reason only when the disk is too small. Returns null when the move fits or either
     * size is unknown.
     */
    fun rentReason(o: RentOption): String? {
        val need = needBytes ?: return null
        val gb = o.remote.diskGb() ?: return null
        val diskGb = gb.toInt()
        return if (usable(diskGb) < room(need)) "The disk holds about ${usable(diskGb).bytesWords()}. The move needs ${room(need).bytesWords()}." else null
    }

}
