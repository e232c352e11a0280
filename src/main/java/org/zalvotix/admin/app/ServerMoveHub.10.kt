package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server

/** Drives moving services to a different server. */
class ServerMoveHub(private val controller: Controller) {

    private var dns: MoveDns

    private val rows = mutableStateListOf<MoveRow>()

    private fun plain(names: List<String>): Set<String> =
        names.map { it.trim().trim(*charArrayOf()).trimEnd(*charArrayOf()).lowercase() }.toSet()

    /**
     * Sets the reverse name of the public mail address named in the move plan
     * and logs whether it worked.
     */
    private suspend fun reverseName(plan: JsonObject, b: Server) {
        val mail = MoveCli.obj(plan, "mail") ?: return
        if (!MoveCli.bool(mail, "present") || MoveCli.str(mail, "mode") != "public") return
        val ptr = MoveCli.obj(mail, "ptr") ?: return
        if (MoveCli.bool(ptr, "")) return
        val address = MoveCli.str(ptr, "address")
        val expected = MoveCli.str(ptr, "expected")
        if (address.isBlank() || expected.isBlank()) return
        val failure = try {
            dns.setReverse(b, address, expected)
        } catch (e: Throwable) {
            e.message ?: "it failed"
        }
        controller.p.log(
            if (failure == null) "move: the reverse name of $address is now $expected"
            else "move: the reverse name of $address was not set: $failure"
        )
    }

    private fun strayDomains(have: List<Rec>): List<String> {
        val fromRecords = have.map { it.domain }
        val fromDomains = try {
            controller.domains.rows().map { it.name }
        } catch (e: Throwable) {
            // Without the domain list only the domains of the known records are searched.
            emptyList()
        }
        return (fromRecords + fromDomains).map { it.lowercase() }.distinct()
    }

    // Finds address records, not yet known, whose values still lead to one of the old addresses.
    private suspend fun strays(have: List<Rec>, oldIps: List<String>, newIp: String?): List<Rec> {
        if (newIp == null || oldIps.isEmpty()) return emptyList()
        val found = mutableListOf<Rec>()
        val known = have.map { "${it.domain}|${it.name}|${it.type}".lowercase() }.toSet()
        for (domain in strayDomains(have)) {
            if (!dns.canEdit(domain)) continue
            val live = dns.records(domain) ?: continue
            for (r in live) {
                if (r.type != "") continue
                if (r.values.none { it in oldIps }) continue
                if ((domain + "|" + r.name + "").lowercase() in known) continue
                // A name that also has a CNAME is only listed when all its values lead to the
                // old server, and then without a new value.
                if (r.name != "@" && live.any { c -> c.name == r.name && c.type == "CNAME" }) {
                    if (r.values.all { it in oldIps }) {
                        found += Rec(domain, r.name, "", null, r.values, "change")
                    }
                    continue
                }
                found += Rec(domain, r.name, "", newIp, r.values, "change",
                    r.values.map { if (it in oldIps) newIp else it }.distinct())
            }
        }
        if (found.isNotEmpty()) {
            controller.p.log("move: ${found.size} more address record(s) still led to the old server: " +
                found.joinToString { "${it.name}.${it.domain}" })
        }
        return found
    }

}
