package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

// Members declared elsewhere in ServerMoveHub that are used here:
//   val dns: MoveDns
//   val source: Server?
//   val target: MoveTarget?
//   var needBytes: Long? (private set)
//   var checkFailed: Boolean (private set)
//   var checkBusy: Boolean (private set)
//   var check: MoveCheck? (private set)
//   var targetCheck: MoveHostCheck? (private set)
//   val free: SnapshotStateMap<String, Long>
//   val occupied: SnapshotStateMap<String, Int>
//   internal fun server(id: String): Server?
//   fun candidates(server: Server): List<Server>
//   private suspend fun read(s: Server, line: String, timeoutSec: Int): String
class ServerMoveHub(internal val c: Controller) {
    /** Reads the disk use and installed apps of [server] into the move check, and the free disk space
     *  and app count of each candidate target. */
    fun loadSizes(server: Server) {
        c.scope.launch {
            // Reset so a re-check after a failure clears the stale flag up front.
            checkFailed = false
            // Disk usage and the installed apps of [server].
            val usageRaw = read(server, "\$S zalvotix disk usage --json", 120)
            val usage = MoveCli.result(usageRaw)
            val appsRaw = read(server, "\$S zalvotix app list installed --json", 60)
            // The move carries the "apps" and "git" groups of the disk usage.
            val groups = MoveCli.list(usage, "groups").filter { MoveCli.str(it, "id") in setOf("apps", "git") }
            val appsBytes = groups.sumOf { MoveCli.long(it, "bytes") }
            // A server with no library groups uses its disk overall; that is what the target must fit.
            val overall = MoveCli.long(MoveCli.obj(usage, "disk"), "usedBytes")
            // Example: apps 3 GB plus git 1 GB gives a need of 4 GB; if both are 0, the whole used
            // disk counts.
            val need = if (appsBytes > 0) appsBytes else overall
            // Only a positive reading becomes the need; otherwise it stays unknown.
            needBytes = if (need > 0) need else null
            // Without a readable app list the check would come up empty, so mark the look as failed instead.
            val appsParsed = MoveCli.result(appsRaw)
            if (appsParsed == null) {
                checkFailed = true
                c.p.log("move: the look at ${server.name} gave no list of apps the app can read (disk usage read: ${usage != null})")
            } else {
                val names = MoveCli.list(appsParsed, "apps").map { MoveCli.str(it, "id") }
                    .filter { it.isNotBlank() && it != "zalvotix" }
                dns.ready()
                c.p.log("move: web addresses of ${server.name}: " +
                    c.dnsWanted.domainsOf(server).joinToString {
                        "${it} company=${dns.companyOf(it) ?: "unknown"} canChange=${dns.canEdit(it)}"
                    })
                check = MoveCheck(
                    appCount = names.size,
                    appNames = names,
                    appBytesNeeded = needBytes ?: 0L,
                    serviceAuth = c.settings.vpnDevices.any { d -> d.peers.any { it.serverId == server.id } },
                    serviceAuthCount = c.settings.vpnDevices.count { d -> d.peers.any { it.serverId == server.id } },
                    // One entry per web address of the server, with the provider only where it can
                    // change that address.
                    deployedDomains = c.dnsWanted.domainsOf(server).map { d ->
                        d to dns.companyOf(d)?.takeIf { dns.canEdit(d) }
                    }
                )
            }
            // A candidate whose reads fail keeps whatever free space and app count it had before.
            candidates(server).forEach { candidate ->
                val raw = read(candidate, "df -Pk /zalvotix-containers 2>/dev/null | tail -1 | awk '{print \$4}'; echo; df -Pk / | tail -1 | awk '{print \$4}'", 30)
                // The echo separates the two df readings, and the first numeric line wins: the
                // containers mount when it exists, otherwise the root filesystem. df -Pk reports
                // KiB, so 2048 becomes 2,097,152 bytes.
                raw.lineSequence().map { it.trim() }.firstOrNull { it.toLongOrNull() != null }
                    ?.toLongOrNull()?.let { free[candidate.id] = it * 1024 }
                MoveCli.result(read(candidate, "\$S zalvotix app list installed --json", 60))?.let { r ->
                    occupied[candidate.id] = MoveCli.list(r, "apps").count { MoveCli.str(it, "id").let { id -> id.isNotBlank() && id != "zalvotix" } }
                }
            }
        }
    }

    /** Re-reads the source's disk and apps, and re-checks whether the chosen existing target can take them. */
    fun refreshCheck() {
        // Only runs when a source is chosen; the target check below is cleared either way.
        source?.let { s -> checkBusy = true; c.scope.launch { try { loadSizes(s) } finally { checkBusy = false } } }
        // The target check belongs to one target; drop it so the new one is checked.
        targetCheck = null
        (target as? MoveTarget.Existing)?.let { t ->
            server(t.serverId)?.let { s ->
                // Wait up to 30 seconds for the source's apps, then check the target for them; a result
                // for a target that is no longer chosen is dropped.
                c.scope.launch {
                    var tries = 0
                    // Polls every 500 ms for at most 60 tries, about 30 seconds; if the source's
                    // apps never arrive, the target is checked against an empty app list.
                    while (check == null) { if (tries++ >= 60) break; delay(500) }
                    val result = c.hostCheck.checkForMove(s, check?.appNames ?: emptyList())
                    // The target may have changed during the wait or the check, so the result is
                    // kept only while this server is still the chosen target.
                    if ((target as? MoveTarget.Existing)?.serverId == s.id) targetCheck = result
                }
            }
        }
    }
}
