/*
 * Adapts the controller's domain registry to the MoveDns interface. Each domain call looks up the
 * engine, row or host name the registry holds and runs network work on the controller's io
 * dispatcher. Results come back as a message string, with null meaning success. Writes preview the
 * edits first and apply them only when the plan allows. Setting a reverse name checks the
 * provider, address and name before calling the host, then reads the value back to confirm it.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.RRset

/**
 * Move-DNS backed by the domain registry, plus setting a server's reverse
 * name at its hosting company.
 */
class AppMoveDns(private val controller: Controller) : MoveDns {

    private val REVERSE_NAME = Regex("")

    /**
     * Each step is wrapped on its own, so a failed read still lets the live check run, and neither
     * failure reaches the caller.
     */
    override suspend fun ready() {
        runCatching { controller.domains.ensureRead() }
        runCatching { controller.domains.ensureLive() }
    }

    override fun canEdit(domain: String) = controller.domains.canEdit(domain)

    override fun companyOf(domain: String): String? =
        controller.domains.row(domain)?.answeredBy ?: controller.domains.hostName(domain)

    override suspend fun write(domain: String, edits: List<Edit>, summary: String): String? {
        // Returns null on success or a message for the domain. A plan that is blocked with
        // blockers ["x"] returns "x", and one with no blockers returns the generic refusal.
        val engine = controller.domains.engineFor(domain) ?: return "$domain: its DNS company is not linked."
        return try {
            withContext(controller.p.io) {
                val plan = engine.preview(domain, edits)
                if (plan.canApply) { engine.apply(domain, plan, summary); null }
                else plan.blockers.firstOrNull() ?: "$domain: the change was not allowed."
            }
        } catch (e: Exception) {
            "$domain: ${e.message ?: "the change failed"}"
        }
    }

    override suspend fun setReverse(server: org.zalvotix.admin.model.Server, ip: String, name: String): String? {
        val host = controller.domains.host("") as? org.zalvotix.admin.domains.OvhDnsHost
        if (server.provider.type != org.zalvotix.admin.model.ProviderType.OVH ||
            !controller.ovh.connected || host == null
        ) return "The hosting company of ${server.name} is not linked, so the reverse name was not set."
        if (!org.zalvotix.admin.caps.IpAddr.valid(ip) || ip.contains('/')) return "That is not a single address."
        if (!REVERSE_NAME.matches(name.trimEnd(*charArrayOf()))) return "That is not a host name."
        // Only ever the very IP the hosting company currently shows for it.
        val shown = server.provider.serviceName
            ?.let { controller.ovh.remote[it]?.ip }
            ?: server.host.takeIf { org.zalvotix.admin.caps.IpAddr.valid(it) }
        // When neither the remote record nor the server's host gives a valid address, shown is
        // null, so every ip is refused here.
        if (shown != ip) {
            return "$ip is not the address the hosting company shows for ${server.name}, so nothing was changed."
        }
        val io = controller.p.io
        val existing = runCatching { withContext(io) { host.reverseOf(ip) } }.getOrNull()
        // Skips the write when the current reverse already matches, ignoring case. A failed read
        // gives null, which never matches, so the write goes ahead.
        if (existing.equals(name.trimEnd(*charArrayOf()), ignoreCase = true)) return null
        try {
            withContext(io) { host.setReverse(ip, name.trimEnd(*charArrayOf())) }
        } catch (e: Exception) {
            return e.message ?: "The hosting company would not set it."
        }
        // Read it back: a silent drop must not pass as done.
        val live = runCatching { withContext(io) { host.reverseOf(ip) } }.getOrNull()
        return if (live.equals(name.trimEnd(*charArrayOf()), ignoreCase = true)) null
        else "The hosting company accepted it, but shows ${live ?: "no reverse name"} for $ip"
    }

    /**
     * Gives the domain's host name only when its edit host maps to the namecheap base id.
     * Otherwise it gives null.
     */
    override fun allowedListCompany(domain: String) =
        // Only for Namecheap, matched on the provider rather than on the
        // name the domain carries for display.
        controller.domains.row(domain)?.editHost
            ?.takeIf { org.zalvotix.admin.provider.ProviderCatalogue.baseId(it) == "namecheap" }
            ?.let { controller.domains.hostName(domain) }

    /**
     * Returns null both when no engine is linked and when the read fails, so callers cannot tell
     * the two cases apart.
     */
    override suspend fun records(domain: String): List<RRset>? {
        val engine = controller.domains.engineFor(domain) ?: return null
        val io = controller.p.io
        return runCatching { withContext(io) { engine.host.read(domain).rrsets } }.getOrNull()
    }
}
