package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.OvhDnsHost

// This file is an excerpt: one part of the larger DomainsHub class. It covers reverse-DNS
// lookup and setting for the mail server, the tick lists that track progress steps, and
// RDAP lookups. The members it uses from other parts of the class are:
//
//   fun host(id: String): DnsHost
//   val mailHost: String
//   val mailIp: String
//   fun mailServer(): Server?
//   var ptrMessage: String
//   var ptrCurrent: String?
//   var ptrBusy: Boolean
//   fun ptrPossible(): Boolean
class DomainsHub(internal val c: Controller) {

    // The reverse name the provider reports for the mail server's address, for showing it.
    fun ptrLookup() {
        val ip = mailIp.trim()
        val h = host("") as? OvhDnsHost ?: return
        ptrBusy = true
        c.scope.launch {
            try {
                ptrCurrent = withContext(c.p.io) { lookupReverse(h, ip) }
                ptrMessage = ptrCurrent?.let { "$it for $ip." } ?: "No reverse name is set for $ip."
            } catch (e: DnsException) {
                ptrMessage = e.message ?: ""
            } finally {
                ptrBusy = false
            }
        }
    }

    // Setting the reverse record for the mail server's own address. Only that address, and only
    // when it is exactly the one OVH shows for that server, so a typo cannot name the wrong box.
    fun ptrSet() {
        val ip = mailIp.trim()
        val hostName = mailHost.trim().trimEnd(*charArrayOf())
        val h = host("") as? OvhDnsHost ?: return
        if (ptrBusy) return
        if (!ptrPossible()) {
            ptrMessage = "Reverse DNS can only be set here for a mail server at OVH, with OVH connected."
            return
        }
        // Only a bare address can be checked against what OVH shows.
        if (!IpAddr.valid(ip) || '/' in ip) {
            ptrMessage = "That isn't a single address. Nothing was changed."
            return
        }
        // The host name has to look like one before anything is sent.
        if (!hostName.matches(Regex(""))) {
            ptrMessage = "That isn't a host name. Use something like mail.example.org. Nothing was changed."
            return
        }
        // The address has to be the one OVH shows for the mail server and not for some other
        // box, or a name could be pointed at somebody else's machine.
        val current = mailServer()?.provider?.serviceName
            ?.let { c.ovh.remote[it]?.ip }
        if (current == null || current != ip) {
            ptrMessage = "$ip isn't the address OVH shows for the mail server${current?.let { " ($it)" } ?: ""}, so nothing was changed."
            return
        }
        ptrBusy = true
        c.scope.launch {
            try {
                withContext(c.p.io) { setReverse(h, ip, hostName) }
                val now = runCatching { withContext(c.p.io) { lookupReverse(h, ip) } }.getOrNull()
                if (now.equals(hostName, true)) {
                    ptrCurrent = now
                    ptrMessage = "Reverse DNS for $ip is now $hostName (checked at OVH)."
                } else {
                    ptrCurrent = now
                    ptrMessage = "OVH accepted it, but now shows ${now ?: "no reverse name"} for $ip. Look again in a minute, or in OVH's panel."
                }
            } catch (e: DnsException) {
                ptrMessage = e.message ?: "OVH would not set it."
            } finally {
                ptrBusy = false
            }
        }
    }

    private val tickLines = listOf(
        "Compose the description",
        "Write the DNS records",
        "Enable DNSSEC",
        "Set the registrar and create the contacts",
        "Enable domain lock",
        "Individualise glue",
    )

    // A fresh list for a push, with the first line in progress.
    fun startTicks(d: String) {
        ticks[d] = tickLines.mapIndexed { i, t -> Tick(t, if (i == 0) 1 else 0) }
    }

    // Lines before upTo are done, those in working are in progress, the rest still wait.
    private fun setTicks(d: String, upTo: Int, working: IntRange) {
        ticks[d] = tickLines.mapIndexed { i, t -> Tick(t, if (i < upTo) 2 else if (i in working) 1 else 0) }
    }

    // The callback a push reports its steps to: each step marks the lines before it as done and
    // the lines it covers as in progress.
    fun tickHandler(d: String): (String) -> Unit {
        return { step ->
            when (step) {
                "write" -> setTicks(d, 1, 1..2)
                "read" -> setTicks(d, 0, 0..0)
                "verify" -> setTicks(d, 3, 3..3)
                else -> Unit
            }
        }
    }

    // End of a push: a clean one ticks everything, and a failed one marks the lines that were in
    // progress as failed.
    fun endTicks(d: String, ok: Boolean) {
        val cur = ticks[d] ?: return
        ticks[d] = if (ok) tickLines.map { Tick(it, 2) } else
            cur.map { if (it.state == 1) Tick(it.text, 3) else it }
    }

    var rdapBase: String = ""
    var rdapBootstrap: String = ""
    var rdapTimeoutMs: Int = 0

    class RdapFacts(val registrar: String, val expires: String)

    val ticks: SnapshotStateMap<String, List<Tick>> = SnapshotStateMap()

    val rdap: SnapshotStateMap<String, RdapFacts> = SnapshotStateMap()

    companion object

    // The bootstrap document, fetched once and kept.
    private var bootstrapDoc: String? = null

    private fun rdapGet(url: String): String = try {
        val r = c.p.http.request("GET", url, mapOf("Accept" to "application/rdap+json"), "", rdapTimeoutMs)
        if (r.code !in 200..299) "" else r.body
    } catch (_: Exception) { "" }

    // The RDAP answer for a domain: from the configured base first, otherwise from the registry
    // the bootstrap document names for it. Empty when neither answers.
    internal fun rdapBody(d: String): String {
        val hit = rdapGet(rdapBase + d)
        if (hit.isNotBlank()) return hit
        val base = try {
            if (bootstrapDoc == null) {
                val r = c.p.http.request("GET", rdapBootstrap, mapOf("Accept" to "application/json"), "", rdapTimeoutMs)
                bootstrapDoc = if (r.code !in 200..299) null else r.body
            }
            bootstrapDoc?.let { Rdap.registryFor(it, d) }
        } catch (_: Exception) { null } ?: return ""
        return rdapGet(base.trimEnd(*charArrayOf()) + "/domain/" + d)
    }

}
