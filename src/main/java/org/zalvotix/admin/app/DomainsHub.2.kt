package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.HetznerDnsHost
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaHost
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The domains work: reading the servers' domain lists, the live refresh across connected DNS hosts,
 * and building the DNS host for a connected provider. Results land in Compose snapshot state.
 */
class DomainsHub(internal val c: Controller) {

    /** The domain names apps ask for, per server, read live off each one. */
    private val serverDomains = SnapshotStateMap<String, List<String>>()
    /** Per server, where the reading stands: 0 reading, 1 loaded, 2 nothing could be read. */
    private val serverDomainState = SnapshotStateMap<String, Int>()
    /** When each server's list was last loaded, so it isn't re-read on every visit. */
    private val serverDomainAt = HashMap<String, Long>()
    /** The overall ceiling on one wanted read. */
    private var readTimeoutMs = 60_000L

    /** Read one server's domain list over SSH. Members, servers without SSH and servers that don't
     * run zalvotix are skipped, as is a server already being read or, unless forced, one loaded
     * within the last ten minutes. The same read also reports the server's network suffix. */
    suspend fun readServer(s: Server, force: Boolean = false) {
        if (s.paired?.isMember == true) return
        if (!c.hasSsh(s) || s.runsZalvoTix == false) return
        // A read already in progress: a second caller returns here instead of starting another.
        if (serverDomainState[s.id] == 0) return
        // A server never loaded is always read; a loaded one is skipped for ten minutes (600_000
        // ms) unless forced.
        if (!force && serverDomainState[s.id] == 1 &&
            c.p.now() - (serverDomainAt[s.id] ?: 0L) < 600_000L) return
        // Marked as reading before the first suspension, so overlapping calls stop at the check
        // above.
        serverDomainState[s.id] = 0
        val r = try {
            // The read runs in the controller's scope, not the caller's, so giving up the wait
            // below does not cancel the SSH call itself.
            val read = c.scope.async(c.p.io) {
                if (c.ssh.signIn(s, false) != SignIn.OK) return@async null
                // Tried as the zalvotix user, then through sudo -n (fails at once instead of
                // prompting for a password), then as the signed-in user. stdin from /dev/null
                // keeps any step from waiting on input.
                c.ssh.run(SshCall(SshTo.OfServer(s), who = c.bank.who(s), cmd = "{ runuser -u zalvotix -- zalvotix dns wanted --json || sudo -n runuser -u zalvotix -- zalvotix dns wanted --json || zalvotix dns wanted --json; } 2>/dev/null </dev/null",
                    null, timeoutMs = 30_000))
            }
            // Null when sign-in failed or no answer came within readTimeoutMs, which is longer
            // than the 30 s the call itself is given.
            withTimeoutOrNull(readTimeoutMs) { read.await() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Left at 0, the state would block every later read at the in-progress check.
            serverDomainState.remove(s.id)   // the caller moved on: not an answer, nothing to record.
            throw e
        } catch (_: Exception) { null }    // no read done.
        // No answer, or the link dropped (exit 255): keep what was cached, loaded if a list was read
        // before, else nothing could be read.
        if (r == null || r.exit == 255) {
            // 255 is the exit code ssh gives for its own failures, not the remote command's.
            serverDomainState[s.id] = if (serverDomains[s.id] == null) 2 else 1; return }
        // An unreadable document counts as an empty list and the server as loaded.
        serverDomainsRead(s, DnsWantedDoc.domains(r.out) ?: emptyList())
        // The same read reports the server's network suffix; store it when it changed.
        val suffix = runCatching { DnsWantedDoc.suffix(r.out) }.getOrNull()
        if (suffix != null && c.networks.suffix(s.id) != suffix)
            c.updateSettings(c.settings.copy(
                stepChoices = c.settings.stepChoices + ("netsuffix:${s.id}" to suffix)))
        // Domains no server claims yet are assigned to the one they were read from.
        val fresh = (serverDomains[s.id] ?: emptyList())
            .filter { c.settings.domainServers[it] == null }
        // Taken after the suffix update, so that change is not overwritten.
        val settings = c.settings
        // Only unclaimed domains; one already assigned to another server keeps its owner.
        if (fresh.isNotEmpty()) c.updateSettings(settings.copy(
            domainServers = settings.domainServers + fresh.associateWith { s.id }))
        // A guessed owner yields to what the server itself reports: clear the flag on every domain
        // this server reports and owns.
        val reportedBy = (serverDomains[s.id] ?: emptyList())
            .filter { c.settings.domainServers[it] == s.id && it in c.settings.domainGuessed }
        if (reportedBy.isNotEmpty()) c.updateSettings(c.settings.copy(
            domainGuessed = c.settings.domainGuessed - reportedBy.toSet()))
        refreshLive(false)
    }

    /** Whether any server's list is still being read, so screens can say so instead of going quiet. */
    fun readingServers(): Boolean = serverDomainState.values.any { it == 0 }

    /** Whether the server screen keeps itself fresh. */
    var autoRefresh = true

    /** DNS-host ids worth showing: the connected providers, plus OVH when it is connected. OVH, deSEC
     * and Namecheap always count; Porkbun, Hetzner DNS and Njalla only once their provider is built. */
    fun hostIds(): List<String> =
        (c.providers.connectedIds + (if (c.ovh.connected) listOf("ovh") else emptyList())).distinct()
            .filter { when (val base = ProviderCatalogue.baseId(it)) {
                in setOf("ovh", "desec", "namecheap") -> true
                in setOf("porkbun", "hetzner-dns", "njalla") -> c.providers.info(base)?.built == true
                else -> false } }

    /** The DNS host for a provider id, or null when it isn't connected or lacks its credentials. */
    fun host(id: String): DnsHost? = when (ProviderCatalogue.baseId(id)) {
        "ovh" ->
            if (c.ovh.connected) OvhDnsHost(locale = { OvhCatalogue.subsidiaryFor(c.p.locale) }, api = { c.ovh.api() }) else null
        "desec" -> c.providers.stored(id)?.let { st -> DesecHost(c.p.http, st["token"] ?: return@let null,
            scopedToken = st.filterKeys { it.startsWith("scoped.") }.mapKeys { it.key.removePrefix("scoped.") }, base = bases["desec"] ?: "https://desec.io/api/v1") }
        "namecheap" -> c.providers.stored(id)?.let { st -> NamecheapHost(c.namecheapVia, st["apiUser"] ?: "",
            st["apiKey"] ?: "", st["clientIp"] ?: "", base = bases["namecheap"] ?: "https://api.namecheap.com") }
        "njalla" -> c.providers.stored(id)?.let { st -> NjallaHost(NjallaApi(c.p.http, st["token"]?.ifBlank { null } ?: return@let null,
            base = bases["njalla"] ?: "https://njal.la/api/1/")) }
        "porkbun" -> c.providers.stored(id)?.let { st -> PorkbunHost(c.p.http, st["apiKey"] ?: "", st["secretKey"] ?: "",
            base = bases["porkbun"] ?: "https://api.porkbun.com/api/json/v3") }
        "hetzner-dns" -> c.providers.stored(id)?.let { st -> HetznerDnsHost(c.p.http, st["token"] ?: return@let null,
            base = bases["hetzner-dns"] ?: "https://dns.hetzner.com/api/v1") }
        else -> null }

    companion object
}
