package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.vpn.WhereWay
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf

class Controller(
    private val p: Platform,
) {

    private val servers = mutableStateListOf<Server>()
    /** When each server was last joined, by id, on the platform's clock. */
    private val joinedAt = HashMap<String, Long>()
    /** When each server was last seen mid-join, by id. The settle window runs
     *  from this too. */
    private val joinBusyAt = HashMap<String, Long>()
    /** Whether the device can reach each server, by id. */
    private val reach = mutableStateMapOf<String, Reach>()
    private val pair = PairHub(p)
    private val memberVault = MemberVaultHub(p, servers)

    /** Remembers when a server was joined; the settling window measures from it. */
    fun noteJoined(id: String) { joinedAt[id] = p.now() }

    /** Whether a server is mid-join or was joined less than three minutes ago. */
    fun joinSettling(s: Server): Boolean {
        val now = p.now()
        // A join you can see never reads as a lost server, at any age: the
        // health loop holds its hand while one is visibly underway.
        if ((pair.phase == PairPhase.WORKING)
            || pair.finishing[s.id] != null
            || firstRun.holding(s)) {
            // Refreshing the busy time restarts the settle window from the last moment the join
            // was seen, not from when it began.
            joinBusyAt[s.id] = now; return true
        }
        // The later of the two times counts.
        val since = maxOf(joinedAt[s.id] ?: 0L, joinBusyAt[s.id] ?: 0L)
        // Three minutes is 180000 ms; joined at 1000000 and checked at 1120000 still settles, at
        // 1181000 it doesn't. A zero time means never joined.
        return since > 0 && now - since < 3*60000
    }

    /** Whether a pairing or a LibreVault opening is underway, or any non-member
     *  paired server or unpaired backup server is still settling after a join. */
    fun anyJoinSettling(): Boolean = (pair.phase == PairPhase.WORKING)
        || (p.serverSecrets as? LibreVaultSecrets)?.opening == true
        || servers.any {
            val paired = it.paired
            ((paired != null && !paired.isMember)
                || (paired == null && backupServers.isBackupServer(it)))
                && joinSettling(it)
        }

    private fun linkIsBackup(s: Server) = s.paired == null
        && backupServers.idOf(s) != null
        && (s.backupId != null || backupServers.isBackupServer(s))

    private fun linkServerId(s: Server): String? = s.paired?.serverId
        ?: if (linkIsBackup(s)) backupServers.idOf(s) else null

    /** The listing standing for a server id: the one paired under it, one that
     *  held it before, the link for a backup server under it, or the listing
     *  with that id. */
    fun serverByAnyId(id: String): Server? {
        // A blank id never matches anything, even a listing paired under a blank server id.
        if (id.isBlank()) return null
        // The order decides ties: a current pairing beats a former id, which beats a backup link,
        // which beats a plain listing id.
        sameServer(id)?.let { return it }
        servers.firstOrNull { it.paired?.formerIds?.contains(id) == true }?.let { return it }
        servers.firstOrNull { it.paired == null && linkIsBackup(it) && backupServers.idOf(it) == id }?.let { return it }
        return servers.firstOrNull { it.id == id }
    }

    /** Among the listings paired under an id, a reachable one, else the last. */
    private fun sameServer(id: String): Server? {
        val all = servers.filter { it.paired?.serverId == id }
        // When none is reachable, the last in list order wins.
        return all.firstOrNull { reach[it.id] == Reach.ONLINE } ?: all.lastOrNull()
    }

    /** Whether a server move not in the "back" state involves this listing. */
    private fun inMove(s: Server) = settings.serverMoves
        .any { it.state != "back" && (it.aId == s.id || it.bId == s.id) }

    /** Joins listings paired to the same server into one, keeping the preferred,
     *  else a reachable, else the last one. Returns how many were joined away. */
    fun joinSameServerEntries(prefer: String? = null): Int {
        var joined = 0
        for (id in servers.mapNotNull { it.paired?.serverId }.filter(String::isNotBlank).distinct()) {
            // Listings in an unfinished move are never merged, so a group can shrink below two and
            // be skipped.
            val group = servers.filter { it.paired?.serverId == id && !inMove(it) }
            if (group.size < 2) continue
            // A preferred id only wins when it is in this group.
            val keep = group.firstOrNull { it.id == prefer }
                ?: group.firstOrNull { reach[it.id] == Reach.ONLINE }
                ?: group.last()
            for (dup in group.filterNot { it.id == keep.id }) {
                // Re-read the kept listing on every pass, because the previous merge replaced it
                // in the list and the captured copy would drop those fields.
                val k = servers.first { it.id == keep.id }
                servers[servers.indexOfFirst { it.id == k.id }] = k.copy(
                    group = k.group ?: dup.group,
                    notes = if (dup.notes.isBlank() || k.notes.contains(dup.notes)) k.notes
                        else if (k.notes.isBlank()) dup.notes else (k.notes + "\n" + dup.notes).take(400),
                    host = k.host.ifBlank { dup.host },
                    privateHost = k.privateHost.ifBlank { dup.privateHost },
                    links = (k.links + dup.links).distinctBy { it.url },
                    quickCommands = (k.quickCommands + dup.quickCommands).distinctBy { it.command },
                )
                // Selection and the last server are moved to the kept listing before the duplicate
                // is removed.
                if (selected == dup.id) selected = k.id
                if (settings.lastServer == dup.id) settings = settings.copy(lastServer = k.id)
                remove(dup)
             p.log("two entries for one server: ${dup.name} joined into ${k.name}")
             say("${dup.name} was the same server as ${k.name}, so the two were joined.")
             joined++
            }
        }
        return joined
    }

    /** Where a server can be reached: its name, up to twelve addresses, its
     *  vault address and, when paired, up to four direct ways in with their pins. */
    fun whereIs(id: String): WhereReply {
        if (id.isBlank()) return WhereReply()
        val s = serverByAnyId(id) ?: return WhereReply()
        // Addresses are trimmed and deduplicated before the cap of twelve, in the order host,
        // private host, paired addresses.
        val hosts = (listOf(s.host, s.privateHost) + (s.paired?.addresses ?: emptyList()))
            .map(String::trim).filter(String::isNotBlank).distinct().take(12)
        val hubs = if (s.paired == null) emptyList() else
            pair.directWays(s).map { it.trimEnd('/') }.distinct().take(4)
                .map { WhereWay(it, pair.pinOf(s, it).orEmpty()) }
        return WhereReply(true, s.name, hosts, vaultUrlOf(s), hubs)
    }

    /** The LibreVault address for a server: a backup server's own, a member's
     *  through the member vault, otherwise its vault port on the VPN address
     *  or a private host. Empty when there is none. */
    internal fun vaultUrlOf(s: Server): String {
        // The backup check runs first, so a backup server's own vault is used even if it is also
        // paired.
        if (backupServers.isBackupServer(s)) return backupServers.doc(s)?.vaultServer?.url.orEmpty()
        val doc = s.paired ?: return ""
        // Members ignore the vault port.
        if (doc.isMember) return memberVault.addressOf(s)
        val port = doc.vaultPort ?: return ""
        // Private, loopback and carrier-grade NAT ranges.
        val host = doc.publicAddresses?.vpnAddress?.takeIf { it.isNotBlank() }
            ?: s.host.takeIf {
                // Only the address prefix is checked; a public host fails the match and gives no
                // address.
                Regex("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*")
                    .matches(it)
            }
            ?: return ""
        return "${if (doc.vaultHttps) "https" else "http"}://$host:$port"
    }

    /** The permission rows: LibreVPN unless it is not needed, LibreVault when
     *  needed, then the platform's own rows, in a fixed order. */
    fun permissionRows(): List<Permission> {
        // Read so the rows are derived again on resume.
        resumed
        // A VPN that is not needed shows no row at all.
        val vpn = when (val v = vpnGate) {
            VpnGate.State.NOT_NEEDED -> null
            else -> Permission(
                "librevpn", "LibreVPN", "Reaches your servers privately.",
                v == VpnGate.State.OK,
                "No private way in to your servers.",
                note = when (v) {
                    VpnGate.State.SKIPPED -> "Skipped. Invites can't connect this device."
                    VpnGate.State.ALLOW -> "Installed. Android still has to allow it."
                    else -> ""
                },
                button = if (libreVpnInstalled()) "Allow" else "Install",
            )
        }
        val vault = if (libreVaultNeeded()) Permission(
            "librevault", "LibreVault", "Keeps your passwords safe.",
            libreVaultInstalled(),
            "Passwords and keys can't be kept.",
            button = "Install",
        ) else null
        val fromPlatform = if (p.permissions.available)
            p.permissions.list()
                .filter { it.id != "alwayson" }
                // The microphone row is always shown as optional.
                .map { if (it.id == "mic" && !it.optional) {
                    Permission(it.id, it.title, it.why, it.granted, it.without,
                        optional = true, note = it.note, button = it.button)
                } else it }
        else emptyList()
        // Display order, by row id.
        val order = listOf("librevpn", "librevault", "notifications", "camera", "mic", "battery", "install")
        // Ids missing from the order get index -1 and sort first; the sort is stable, so they keep
        // their platform order.
        return (listOfNotNull(vpn, vault) + fromPlatform)
            .sortedBy { order.indexOf(it.id) }
    }
}
