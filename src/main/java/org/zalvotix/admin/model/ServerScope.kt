package org.zalvotix.admin.model

import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.vpn.DevicePeer

/** Scope the apps answer to: which server a host / DNS zone / cost line belongs to.
 *One server is the scope; `null` means no server could be determined. A domain is
 *never spread across several servers — a bill is one line with one server attached,
 *not a split. */
object ServerScope {

/**
 * Raising this reruns the version-gated steps of migrate on saved setups.
 */
const val VERSION = 1

/** The servers of the administered infrastructure — peer gateways are not in the
 *balance. In-scope is everything derived from them. */

fun managed(servers: List<Server>): List<Server> =
    servers.filterNot { it.paired?.isMember == true }

/** Host without scheme, port and path — for comparisons. */

private fun host(s: Server): String =
    s.webUrl?.substringAfter("://")?.substringBefore('/')
        ?.substringBefore(':')?.lowercase().orEmpty()

/** The evidence trail for a zone: served under the zone's name, bound to the zone
 *or its mail host, or serving a subdomain of it. */

fun evidence(servers: List<Server>, managed: ManagedDomain?, domain: String): List<Server> {
    val d = domain.lowercase()
    val mgd = managed(servers)
    val byHost = mgd.filter { host(it) == d }
    val byZone = mgd.filter { it.id in (managed?.serverIds ?: emptyList()) || managed?.mailServerId == it.id }
    // The leading dot keeps "notexample.com" from matching zone "example.com".
    val bySub = mgd.filter { host(it).endsWith(".$d") }
    // distinctBy keeps the first hit, so a host match outranks a zone binding, which outranks a
    // subdomain match; pickServer takes the head of this order.
    return (byHost + byZone + bySub).distinctBy { it.id }
}

/** One server for the zone — or null, if there is no evidence and no single managed server. */

fun pickServer(servers: List<Server>, managed: ManagedDomain?, domain: String): String? =
    evidence(servers, managed, domain).firstOrNull()?.id
        ?: managed(servers).singleOrNull()?.id  // — dann ist die Wahl eindeutig

/** The links for these zones: every new and unbound zone gets a server —
 *from the evidence, otherwise the single server of the balance. Already bound
 *links are never overwritten. Returns the settings unchanged if nothing came up. */

fun linkDomains(servers: List<Server>, settings: Settings, names: Collection<String>): Settings {
    val pairs = names.map { it.lowercase() }.distinct()
        .filter { it !in settings.domainServers }
        .mapNotNull { d ->
            pickServer(servers, settings.domains.find { it.name == d }, d)?.let { d to it }
        }
    // Returning the same instance lets callers see that nothing changed.
    if (pairs.isEmpty()) return settings
    return settings.copy(
        domainServers = settings.domainServers + pairs,
        domainGuessed = settings.domainGuessed + pairs.map { it.first },
    )
}

/** The bill interface: which server is billed. Explicit assignment wins
 *over every guess; OVH lines fall back to the device per service name — the
 *service name identifies the device and lives only in the key. Domain keys
 *follow the link map. Server, domain and storage lines otherwise fall back to
 *the single managed server; all other lines carry none. */

fun costServer(servers: List<Server>, domainServers: Map<String, String>, e: CostEntry): String? {
    e.serverId?.let { return it }
    val key = e.key
    return when {
        key.startsWith("server:ovh:") ->
            servers.find { it.provider.serviceName == key.removePrefix("server:ovh:") }?.id
        key.startsWith("domain:") ->
            domainServers[key.removePrefix("domain:").lowercase()]
        // Only when exactly one managed server exists; otherwise the line stays unassigned.
        e.kind in setOf("server", "domain", "storage") ->
            managed(servers).singleOrNull()?.id
        else -> null
    }
}

/** All zones the app knows about — configured domains, own DNS zones,
 *purchased orders and domain-like cost lines. */

fun knownDomains(s: Settings): List<String> =
    (s.domains.map { it.name } + s.dnsOwn.keys + s.domainOrders.map { it.domain } +
            s.costs.filter { it.key.startsWith("domain:") }.map { it.key.removePrefix("domain:") })
        .map { it.lowercase() }.distinct()

/** Heals faulty DNS companies: a zone recorded with `dnsProvider = "same"` gets
 *the company of the server it lives on — "ovh" on OVH servers, otherwise none.
 *Corrects the record value, not just the display. */

fun realDnsCompany(servers: List<Server>, settings: Settings): Settings {
    // Returns the same instance when no zone needs healing.
    if (settings.domains.none { it.dnsProvider == "same" }) return settings
    val managed = settings.domains.map { d ->
        if (d.dnsProvider != "same") return@map d
        // The link map wins over the first resolvable entry of serverIds.
        val zone = settings.domainServers[d.name]?.let { id -> servers.find { it.id == id } }
            ?: d.serverIds.firstNotNullOfOrNull { id -> servers.find { it.id == id } }
        // With no resolvable server the company becomes null.
        d.copy(dnsProvider = if (zone?.provider?.type == ProviderType.OVH) "ovh" else null)
    }
    return settings.copy(domains = managed)
}

/** Repairs peer ownership: a peer whose server ID matches no known server is
 *reassigned to the server that owns it, unless another peer on the same device
 *already points to that server. */

fun fixPeerIds(servers: List<Server>, settings: Settings): Settings {
    val managedIds = servers.map { it.id }.toSet()
    var touched = false
    val devices = settings.vpnDevices.map { d ->
        d.copy(peers = d.peers.map { p ->
            if (p.serverId in managedIds) return@map p
            val owner = ownerOf(servers, p) ?: return@map p
            // The identity check skips the peer itself; if a sibling peer already points at the
            // owner, this one stays as is, so one device never gets two peers for the same server.
            if (d.peers.any { it !== p && it.serverId == owner.id }) return@map p
            touched = true
            p.copy(serverId = owner.id)
        })
    }
    // The original instance comes back when no peer was reassigned.
    return if (touched) settings.copy(vpnDevices = devices) else settings
}

/** Host part of an endpoint, without port and IPv6 brackets. */

private fun fixPeerIdsHost(s: String?): String? =
    s?.substringBeforeLast(':', s)?.trim('[', ']')

/** Who truly owns the peer: the server paired under the peer's ID, otherwise
 *the one server whose host or paired addresses match the peer's endpoints. */

private fun ownerOf(servers: List<Server>, peer: DevicePeer): Server? {
    servers.find { it.paired?.serverId == peer.serverId }?.let { return it }
    val endpoints = listOfNotNull(fixPeerIdsHost(peer.endpoint), fixPeerIdsHost(peer.lanEndpoint))
        .filter { it.isNotBlank() }
    return servers.filter { s ->
        endpoints.any { h ->
            s.host.equals(h, true) ||
                s.paired?.addresses.orEmpty().any { a ->
                    a.substringAfter("://").substringBefore('/')
                        .let { it.substringBeforeLast(':', it) }.equals(h, true)
                }
        }
    }.singleOrNull()  // no owner on ambiguous matches rather than a wrong assignment
}

/** Brings saved setups into the scope rules — idempotent. */

fun migrate(servers: List<Server>, settings0: Settings): Settings {
    // These repairs run on every call, before the version gate; only linking and cost assignment
    // below it run once per VERSION.
    val s = fixPeerIds(servers, realDnsCompany(servers, settings0))
    if (s.scopeVersion >= VERSION) return s
    val linked = linkDomains(servers, s, knownDomains(s))
    // Bill lines without a server: the zone link takes over, otherwise
    // the device by its name hints.
    val costs = linked.costs.map { e ->
        if (e.serverId != null) return@map e
        val id = costServer(servers, linked.domainServers, e)
        if (id != null) e.copy(serverId = id) else e
    }
    return linked.copy(costs = costs, scopeVersion = VERSION)
}
}
