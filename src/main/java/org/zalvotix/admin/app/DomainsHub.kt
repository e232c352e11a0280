package org.zalvotix.admin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.HetznerDnsHost
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaHost
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.Verification
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.DomainFacts
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(internal val c: Controller) {
    companion object {
            /**
             * 600000 ms is 10 minutes; LIVE_EVERY_MS below is 30 minutes and RESUME_MS one minute.
             */
            const val LIST_EVERY_MS = 600000L
            const val LIVE_EVERY_MS = 1800000L
            const val PUBLIC = "public"
            const val READ = 1
            const val READING = 0
            const val RESUME_MS = 60000L
            const val SCOPED = "scoped."
            const val UNREACHED = 2
            /** How long a read of the providers' domains counts as fresh. */
            private const val LINKS_MS = 10 * 60 * 1000L
        }

    /** Registrar and expiry of a domain as reported over RDAP. */
    class RdapFacts(val registrar: String?, val expires: String?)

    private var bootstrapDoc: String? = null
    private var inventoryAt = 0L
    private var ipBusy = false
    private var lastTryAt = 0L
    private var pendingMail: Triple<String, Boolean, String?>? = null
    val store: DnsStore = LocalDnsStore(c)
    /**
     * A getter, so every read builds a new DnsLookup from whatever c.p.dns holds at that moment.
     */
    internal val lookup: DnsLookup get() = DnsLookup(c.p.dns)

    val inventory = mutableStateMapOf<String, List<HostDomain>>()
    val inventoryErrors = mutableStateMapOf<String, String>()
    val live = mutableStateMapOf<String, LiveFacts>()
    var listBusy by mutableStateOf(false)
    // per-server domain lists and their state: READING, READ or UNREACHED
    val serverDomains = mutableStateMapOf<String, List<String>>()

    val serverDomainState = mutableStateMapOf<String, Int>()
    /**
     * A plain HashMap rather than Compose state, so updating a timestamp here redraws nothing; the
     * other HashMap and HashSet fields behave the same way.
     */
    private val serverDomainAt = HashMap<String, Long>()

    /**
     * 20 seconds; a var, so it can be changed while running.
     */
    var readTimeoutMs = 20000L

    var autoRefresh = true
    private val liveBusy = HashSet<String>()
    private val recovered = LinkedHashSet<String>()
    val addressRefused = mutableStateMapOf<String, Boolean>()
    private val ipAtRefusal = HashMap<String, String?>()
    var publicIp by mutableStateOf<String?>(null)
    val linking = mutableStateMapOf<String, String>()
    private var addText by mutableStateOf("")
    private var addMessage by mutableStateOf("")
    private var current by mutableStateOf<String?>(null)
    var zone by mutableStateOf<HostZone?>(null)
    var zoneBusy by mutableStateOf(false)
    var zoneError by mutableStateOf("")
    var zoneAt by mutableLongStateOf(0L)
    val backups = mutableStateListOf<ZoneBackup>()
    val changeLog = mutableStateListOf<ChangeLog>()
    var plan by mutableStateOf<Plan?>(null)
    var planTitle by mutableStateOf("")
    internal var planReason = ""
    var planNotes by mutableStateOf(emptyList<String>())
    var applyPhase by mutableStateOf(ApplyPhase.IDLE)
    var applyMessage by mutableStateOf("")
    var verification by mutableStateOf(listOf<Verification>())
    var form by mutableStateOf<RecordForm?>(null)
    var formError by mutableStateOf(""); private set
    internal val moveTarget = HashMap<String, String>()
    var mailServerId by mutableStateOf<String?>(null)
    var mailHost by mutableStateOf("")
    var mailIp by mutableStateOf("")
    val mailDkim = mutableStateListOf<DkimKey>()
    var dkimBusy by mutableStateOf(false)
    var dkimMessage by mutableStateOf("")
    var dkimPaste by mutableStateOf("")
    var mailMessage by mutableStateOf("")
    var checkRows by mutableStateOf(emptyList<CheckRow>())
    var checkBusy by mutableStateOf(false)
    var checkMessage by mutableStateOf("")
    val mailChecks = mutableStateMapOf<String, Pair<List<CheckRow>, Long>>()
    var appLabel by mutableStateOf("")
    var appTarget by mutableStateOf("")
    var ptrMessage by mutableStateOf("")
    var ptrCurrent by mutableStateOf<String?>(null)
    var ptrBusy by mutableStateOf(false)
    val ticks = mutableStateMapOf<String, List<Tick>>()
    private val tickLines = listOf(
        "Reading your current records", "Saving a backup",
        "Adding your server's address", "Checking it works"
    )

    var rdapBase = ProviderHub.envBases["rdap"]?.let { it + "domain/" } ?: "https://rdap.org/domain/"
    val rdap = mutableStateMapOf<String, RdapFacts>()
    private val rdapBusy = HashSet<String>()
    var rdapBootstrap = ProviderHub.envBases["rdap"]?.let { it + "dns.json" } ?: "https://data.iana.org/rdap/dns.json"
    /**
     * Kept as an Int of milliseconds (12 s), unlike the Long intervals elsewhere.
     */
    var rdapTimeoutMs = 12000

    val moves = mutableStateMapOf<String, DnsMoveState>()
    /**
     * 60000 ms is one minute.
     */
    var moveEveryMs = 60000L

    /**
     * 259200000 ms is 72 hours.
     */
    var moveGiveUpMs = 259200000L

    var zoneWaitMs = 3000L
    /**
     * Together with zoneWaitMs this allows 20 × 3000 ms = 60 s in total.
     */
    var zoneWaitTries = 20

    private val moveJobs = HashMap<String, Job>()
    internal val extras = HashMap<String, List<RRset>>()
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String?>>()
    val moveConfirmed = mutableStateMapOf<String, Boolean>()
    private val switchWhenCopied = HashSet<String>()
    val manualFor = mutableStateMapOf<String, Boolean>()
    private val copyUnverified = HashSet<String>()
    private val planWork = HashSet<String>()
    val buy = DomainBuy(c, this)
    val security = DomainSecurity(c, this)
    val dnsApps = DnsForApps(c)
    val plans = DomainPlans(c, this)
    /**
     * A getter with no backing field: each read goes back to c.providers.bases instead of holding
     * a map of its own.
     */
    val bases: HashMap<String, String> get() = c.providers.bases

    /** Stores a server's freshly read domain list and marks it as read now. */
    fun serverDomainsRead(s: Server, list: List<String>) {
        // The list is stored before the state turns READ, so a reader that sees READ also finds
        // the list.
        serverDomains[s.id] = list
        serverDomainState[s.id] = READ
        serverDomainAt[s.id] = c.p.now()
    }

    /** Read one server's domain list over SSH. Members, servers without SSH and servers that don't
     * run zalvotix are skipped, as is a server already being read or, unless forced, one loaded
     * within the last ten minutes. The same read also reports the server's network suffix. */
    suspend fun readServer(s: Server, force: Boolean = false) {
        if (s.paired?.isMember == true) return
        if (!c.hasSsh(s) || s.runsZalvoTix == false) return
        // A read already in progress: a second caller returns here instead of starting another.
        if (serverDomainState[s.id] == READING) return
        // A server never loaded is always read; a loaded one is skipped for ten minutes (600_000
        // ms) unless forced.
        if (!force && serverDomainState[s.id] == READ &&
            c.p.now() - (serverDomainAt[s.id] ?: 0L) < LIST_EVERY_MS) return
        // Marked as reading before the first suspension, so overlapping calls stop at the check
        // above.
        serverDomainState[s.id] = READING
        val r = try {
            // The read runs in the controller's scope, not the caller's, so giving up the wait
            // below does not cancel the SSH call itself.
            val read = c.scope.async(c.p.io) {
                if (c.ssh.signIn(s, false) != SignIn.OK) return@async null
                // Tried as the zalvotix user, then through sudo -n (fails at once instead of
                // prompting for a password), then as the signed-in user. stdin from /dev/null
                // keeps any step from waiting on input.
                c.ssh.run(SshCall(SshTo.OfServer(s), who = c.bank.who(s), command = "{ runuser -u zalvotix -- zalvotix dns wanted --json || sudo -n runuser -u zalvotix -- zalvotix dns wanted --json || zalvotix dns wanted --json; } 2>/dev/null </dev/null",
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
            serverDomainState[s.id] = if (serverDomains[s.id] == null) UNREACHED else READ; return }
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
    fun readingServers(): Boolean = serverDomainState.values.any { it == READING }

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
            if (c.ovh.connected) OvhDnsHost(subsidiary = { OvhCatalogue.subsidiaryFor(c.p.locale) }, api = { c.ovh.api() }) else null
        "desec" -> c.providers.stored(id)?.let { st -> DesecHost(c.p.http, st["token"] ?: return@let null,
            scoped = st.filterKeys { it.startsWith("scoped.") }.mapKeys { it.key.removePrefix("scoped.") }, base = bases["desec"] ?: "https://desec.io/api/v1") }
        "namecheap" -> c.providers.stored(id)?.let { st -> NamecheapHost(c.namecheapVia, st["apiUser"] ?: "",
            st["apiKey"] ?: "", st["clientIp"] ?: "", base = bases["namecheap"] ?: "https://api.namecheap.com") }
        "njalla" -> c.providers.stored(id)?.let { st -> NjallaHost(NjallaApi(c.p.http, st["token"]?.ifBlank { null } ?: return@let null,
            base = bases["njalla"] ?: "https://njal.la/api/1/")) }
        "porkbun" -> c.providers.stored(id)?.let { st -> PorkbunHost(c.p.http, st["apiKey"] ?: "", st["secretKey"] ?: "",
            base = bases["porkbun"] ?: "https://api.porkbun.com/api/json/v3") }
        "hetzner-dns" -> c.providers.stored(id)?.let { st -> HetznerDnsHost(c.p.http, st["token"] ?: return@let null,
            base = bases["hetzner-dns"] ?: "https://dns.hetzner.com/api/v1") }
        else -> null }

    internal val controller: Controller get() = c
    /** This device's public IP, as found by [findIp]. */
    private lateinit var publicIpState: MutableState<String>

    /**
     * Reads the domains of every server that isn't a member over its own link,
     * then re-reads every linked host's domains unless a reading younger than
     * [LINKS_MS] is held. [force] re-reads regardless of the reading's age.
     */
    fun refresh(force: Boolean) {
        if (!autoRefresh) return
        // Per-server on purpose: each read runs on its own, so one that fails
        // or is slow doesn't hold up the ones that answered.
        for (server in controller.servers.toList()) {
            if (!controller.hasSsh(server)) continue
            // Members are skipped here.
            if (server.paired?.isMember == true) continue
            controller.scope.launch { readServer(server, force) }
        }
        // While a provider read is running, a second one isn't started and plans aren't resumed.
        if (listBusy) return
        plans.resumeAll()
        // With LINKS_MS at 600,000 ms, a reading taken at t is reused until t + 600,000 unless
        // forced or the inventory is empty.
        if (!force && inventory.isNotEmpty() && (controller.p.now() - inventoryAt) < LINKS_MS) {
            refreshLive(false)
            return
        }
        // The provider read can be slow (one request per host), so it runs in
        // the background.
        listBusy = true
        lastTryAt = controller.p.now()
        controller.scope.launch {
            try {
                for (id in hostIds()) {
                    val host = host(id) ?: continue
                    readInventory(id, host)
                }
                // Hosts that are gone take their readings with them.
                for (id in inventory.keys.toList()) if (id !in hostIds()) {
                    inventory.remove(id)
                    inventoryErrors.remove(id)
                    addressRefused.remove(id)
                }
                // Errors can exist for hosts that never read fine, so they have no inventory entry
                // to be cleaned up with.
                for (id in inventoryErrors.keys.toList()) if (id !in hostIds()) {
                    inventoryErrors.remove(id)
                    addressRefused.remove(id)
                }
                inventoryAt = controller.p.now()
                // The read taught us which domains each account really owns --
                // link up whatever the servers report but we hadn't matched.
                val settings = ServerScope.linkDomains(
                    controller.servers.toList(), controller.settings, allNames()
                )
                // Settings are only pushed when linkDomains hands back a different object.
                if (settings !== controller.settings) controller.updateSettings(settings)
            } finally {
                listBusy = false
            }
            // Runs only if the read above finished without throwing.
            refreshLive(force)
            // Hosts that read fine again after a refusal get re-linked.
            for (id in recovered.toList()) {
                recovered.remove(id)
                afterLink(id)
            }
        }
    }

    /**
     * Reads every linked host's domains that have neither a reading nor a
     * stored error yet.
     */
    suspend fun ensureRead() {
        for (id in hostIds()) {
            if (inventory[id] == null && id !in inventoryErrors) {
                val host = host(id) ?: continue
                readInventory(id, host)
            }
        }
    }

    private suspend fun readInventory(id: String, host: DnsHost) {
        try {
            val found = withContext(controller.p.io) { host.domains() }
            // Only overwrite after a good read.
            inventory[id] = found
            // A host counts as recovered only if an error was stored for it before this good read.
            if (id in inventoryErrors) recovered.add(id)
            inventoryErrors.remove(id)
            addressRefused.remove(id)
        } catch (e: CancellationException) {
            // Cancellation must propagate; without this rethrow the catch-all below would store a
            // cancelled read as a host error.
            throw e
        } catch (e: DnsException) {
            inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            addressRefused[id] = e.addressRefused
            // Remembers the public IP this refusal was seen against, so a later IP change can be
            // compared with it.
            ipAtRefusal[id] = publicIp
        } catch (e: Exception) {
            inventoryErrors[id] = "Couldn't reach ${host.name}."
            addressRefused[id] = false
            ipAtRefusal[id] = publicIp
        }
    }

    /**
     * This device's public IP, asked of a public lookup service. While a
     * lookup is already running, the last known IP is returned.
     */
    suspend fun findIp(): String? {
        // Not a lock; it only stops a second lookup starting while one is running.
        if (ipBusy) return publicIp
        ipBusy = true
        try {
            val found = withContext(controller.p.io) {
                // Any request failure becomes the default value, so the request never throws out
                // of findIp.
                runCatching {
                    controller.p.http.request(
                        "GET", "https://api.ipify.org", emptyMap(), ""
                    ).body.trim()
                }.getOrDefault("")
            }
            if (LinkRules.isAddress(found)) publicIp = found.trim()
        } finally {
            ipBusy = false
        }
        return publicIp
    }

    /**
     * The refused read for one host, or null if it read fine or is no longer
     * linked.
     */
    fun refusal(hostId: String): Refusal? {
        val reason = inventoryErrors[hostId] ?: return null
        // A stored error for a host that is no longer linked is ignored.
        host(hostId) ?: return null
        return Refusal(
            hostId,
            controller.providers.displayName(hostId),
            reason,
            addressRefused[hostId] == true
        )
    }

    /** The refused read for the company's host when [domain] can't be edited, else null. */
    fun refusalFor(companyId: String?, domain: String): Refusal? {
        // Takes the first linked host whose base id equals companyId.
        val hostId = hostIds().firstOrNull { ProviderCatalogue.baseId(it) == companyId }
            ?: return null
        if (canEdit(domain)) return null
        return refusal(hostId)
    }

    fun refusals(): List<Refusal> =
        inventoryErrors.keys.toList().mapNotNull { refusal(it) }

    fun readAgain() {
        controller.scope.launch { findIp() }
        refresh(force = true)
    }

    // Coming back to the app retries the failed readings, at most once a minute.
    fun onResume() {
        if (inventoryErrors.isNotEmpty() && controller.p.now() - lastTryAt >= 60_000) readAgain()
    }

    // While any reading failed, a changed public address is worth a re-read.
    suspend fun watchNetwork() {
        if (inventoryErrors.isEmpty()) return
        val was = publicIp
        val now = findIp()
        // The first reading (no earlier address) never triggers a refresh; only a real change
        // does.
        if (now != null && was != null && now != was) refresh(force = true)
    }

    fun linkingLine(): String? = linking.values.firstOrNull()
    // After signing in to a provider: read its domains, resume the moves waiting on
    // this link, link domains to servers, read the live facts of the domains it
    // hosts, then check (and where allowed, fix) the records of each server.
    fun afterLink(id: String) {
        controller.scope.launch {
            val label = controller.providers.displayName(id)
            try {
                linking[id] = "Reading your web addresses at $label…"
                host(id)?.let { h -> readInventory(id, h) }
                val entry = ProviderCatalogue.baseId(id)
                // Iterates a copy, since resuming a move can change the moves map.
                moves.toList().forEach { (domain, mv) ->
                    if (mv.phase != MovePhase.NEEDS_LINK) return@forEach
                    // Compares base catalogue ids, so a move waiting on any variant of this
                    // provider resumes.
                    if (mv.copyFrom?.let(ProviderCatalogue::baseId) != entry) return@forEach
                    // A move whose zone is ready resumes at the record review; the rest start over.
                    if (mv.zoneReady) reviewRecords(domain, mv.hostId) else startMove(domain, mv.hostId)
                }
                val settings = ServerScope.linkDomains(
                    controller.servers.toList(), controller.settings,
                    allNames(),
                )
                // Settings are written back only when a different object came back from
                // linkDomains.
                if (settings !== controller.settings) controller.updateSettings(settings)
                // Read the live facts of every domain whose DNS this provider hosts.
                val hits = (inventory[id] ?: emptyList()).filter { it.hostsDns }.map { it.name.lowercase() }
                hits.forEach { live[it] = withContext(controller.p.io) { liveAfterLink(this@DomainsHub, it) } }

                // Check each server's records for its linked domains; fix them automatically
                // only where the records step allows it.
                var autoAssured = false
                var resolvable = false
                controller.servers.toList().forEach { s ->
                    val domains = controller.dnsWanted.domainsOf(s).filter { it in hits && controller.dnsWanted.linkedTo(s, it) }
                    if (domains.isEmpty()) return@forEach
                    linking[id] = "Checking records at $label…"
                    val outcome = controller.dnsWanted.check(s)
                    // A non-null outcome means the check did not succeed, so this server gets no
                    // fix.
                    if (outcome != null) return@forEach
                    // Read before apply(), which may change the row states, so a CAA record that
                    // was missing is still seen afterwards.
                    val hadCaa = (controller.dnsWanted.rows[s.id] ?: emptyList()).any { it.edit.type == "CAA" && it.state == CheckState.MISSING }
                    val ctx = StepCtx(controller, s.id)
                    if (Engine.autoFor(DnsRecordsStep, ctx) != null) {
                        linking[id] = "Fixing records at $label…"
                        val err = controller.dnsWanted.apply(s)
                        if (err == null) { resolvable = true; if (hadCaa) autoAssured = true } else controller.say(err, true)
                    }
                }
                // Only one message is shown; the padlock one wins when both apply.
                if (autoAssured) controller.say("Padlock protection added.")
                else if (resolvable) controller.say("Records at $label are fixed.")
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than be recorded as a failed reading, or
                // leaving the screen would leave an error behind.
                throw e
            } catch (e: Exception) {
                inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            } finally {
                // Runs on success, failure and cancellation, so the progress line never outlives
                // this job.
                linking.remove(id)
            }
        }
    }

    /** Every known domain name: what servers report, what was entered by hand (the managed list),
     *  and what servers are linked to. Lowercased, without duplicates, sorted. */
    private fun allNames(): List<String> =
        (inventory.values.flatten().map { it.name } + c.settings.domains.map { it.name } +
            serverDomains.values.flatten()).map { it.lowercase() }.distinct().sorted()

    /** Looks up RDAP for every name and refreshes live facts older than half an hour in the
     *  background. [force] also drops RDAP answers that came back empty and refreshes every name. */
    fun refreshLive(force: Boolean) {
        // Forget RDAP answers with neither registrar nor expiry, so they are looked up again.
        if (force) rdap.keys.filter { d -> rdap[d]?.let { it.registrar == null && it.expires == null } == true }
            .forEach { rdap.remove(it) }
        for (d in allNames()) {
            lookRdap(d)
            val have = live[d]
            // 30 * 60 * 1000 = 1,800,000 ms, i.e. facts younger than half an hour are kept unless
            // forced.
            if (!force && have != null && c.p.now() - have.at < 30 * 60 * 1000L) continue   // fresh enough
            // add returns false while a lookup for this name is still running, so one name never
            // has two lookups in flight.
            if (!liveBusy.add(d)) continue
            c.scope.launch {
                // If liveOf throws, the old facts stay in live, and the finally below still clears
                // the busy mark so a later refresh can try again.
                try { live[d] = withContext(c.p.io) { liveOf(d) } }
                finally { liveBusy.remove(d) }
            }
        }
    }

    /** Looks up live facts, one after another, for every name that has none yet; a failed lookup
     *  is skipped. */
    suspend fun ensureLive() {
        for (d in allNames()) {
            if (live[d] != null) continue
            // A failure leaves live[d] unset, so the next call tries that name again.
            runCatching { live[d] = withContext(c.p.io) { liveOf(d) } }
        }
    }

    /** Resolves the nameservers of [d], checks for a DS record, and compares the stored rsets with
     *  what the authoritative servers answer now. Blocking; callers run it off the main thread. */
    internal fun liveOf(d: String): LiveFacts {
        val ns = lookup.nameservers(d)
        // Only names with nameservers are asked for a DS record.
        val dnssec = if (ns.isNotEmpty()) lookup.hasDs(d) else null
        // At most 14 stored rsets are compared: drifted counts those the authoritative servers
        // answered for, drift those with a stored value missing from that answer.
        var drift = 0; var drifted = 0
        if (ns.isNotEmpty()) {
            for (rset in c.settings.dnsOwn[d].orEmpty().take(14)) {
                // A null answer means the authoritative servers did not answer; that rset counts
                // toward neither drifted nor drift.
                val truth = lookup.authoritative(d, Zone.fqdn(rset.name, d), rset.type, ns) ?: continue
                drifted++
                val seen = truth.of(rset.type).map { Zone.norm(rset.type, it.data) }
                // One rset adds at most one to drift, however many of its values are missing.
                if (rset.values.any { it !in seen }) drift++
            }
        }
        return LiveFacts(ns, ns.isNotEmpty(), dnssec, DnsCompany.of(ns), drift, drifted, c.p.now())
    }

    fun managed(name: String): ManagedDomain? = c.settings.domains.firstOrNull { it.name == name.lowercase() }

    /** Whole days from now until [date] (an ISO date; a time after it is ignored), or null when it can't be read. */
    fun daysUntil(date: String): Int? {
        val day = runCatching { java.time.LocalDate.parse(date.trim().take(10)) }.getOrNull() ?: return null
        val today = java.time.Instant.ofEpochMilli(c.p.now()).atZone(java.time.ZoneOffset.UTC).toLocalDate()
        return java.time.temporal.ChronoUnit.DAYS.between(today, day).toInt()
    }

    /** Notes in the settings whether [d] takes mail. */
    fun setMail(d: String, on: Boolean) = changeManaged(d) { it.copy(mail = on) }

    /** Notes in the settings which server takes [d]'s mail. */
    fun setMailServer(d: String, serverId: String?) = changeManaged(d) { it.copy(mailServerId = serverId) }

    private fun changeManaged(d: String, change: (ManagedDomain) -> ManagedDomain) {
        val name = d.lowercase()
        val entry = change(managed(name) ?: ManagedDomain(name))
        c.updateSettings(c.settings.copy(domains = c.settings.domains.filterNot { it.name == name } + entry))
    }
    /** Servers [d] lives on: by the host of their web URL, by a link to the server, or by the
     *  managed domain's own server settings. */
    fun serversOf(d: String): List<Server> {
        val entry = managed(d)
        return c.servers.filter { s ->
            val host = s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')?.lowercase().orEmpty()
            // The dot in ".$d" makes a subdomain like "shop.example.com" match "example.com" while
            // "badexample.com" does not.
            host == d || host.endsWith(".$d")
                || d in serverDomains[s.id].orEmpty()
                || entry?.serverIds?.contains(s.id) == true
                || entry?.mailServerId == s.id
                || c.settings.domainServers[d.lowercase()] == s.id
        }
    }

    /** The home server of [d]: the one it was linked to by hand, else the first server it is
     *  linked to, else the first one the evidence points at. */
    fun homeOf(d: String): Server? {
        // A hand link to a server id that is no longer in the server list falls through to the
        // other rules.
        c.settings.domainServers[d.lowercase()]
            ?.let { id -> c.servers.firstOrNull { it.id == id } }?.let { return it }
        return c.servers.firstOrNull { serverDomains[it.id].orEmpty().contains(d.lowercase()) }
            ?: ServerScope.evidence(c.servers, managed(d), d).firstOrNull()
    }

    /** One row per known name ([allNames]): registrar and DNS host from the providers' lists (else
     *  RDAP and the managed entry), live facts, and the servers it lives on. */
    fun rows(): List<DomainRow> = allNames().map { d ->
        val held = inventory.entries.mapNotNull { (id, list) -> list.firstOrNull { it.name.lowercase() == d }?.let { id to it } }
        val reg = held.firstOrNull { it.second.registered }
        val m = managed(d)
        val expires = reg?.second?.expires ?: rdap[d]?.expires
        val servers = serversOf(d)
        val home = homeOf(d)
        DomainRow(d, reg?.first ?: rdap[d]?.registrar, held.firstOrNull { it.second.hostsDns }?.first ?: m?.dnsProvider,
            live[d], reg?.second?.dnssec ?: live[d]?.ds, reg?.second?.ds?.joinToString(", ")?.ifBlank { null },
            expires, expires?.let { daysUntil(it) }, reg?.second?.autoRenew, servers,
            m != null, m?.mail == true, reg?.second?.privacy, home, servers.filter { it.id != home?.id })
    }

    /** Rows homed on [s], and rows homed elsewhere that are also on [s]. */
    fun rowsFor(s: Server): Pair<List<DomainRow>, List<DomainRow>> {
        val all = rows()
        val sites = all.filter { it.home?.id == s.id }
        // Rows homed on s are excluded here, so no row lands in both lists.
        val mail = all.filter { it.home?.id != s.id && it.alsoOn.any { host -> host.id == s.id } }
        return sites to mail
    }

    /** Rows with no home server. */
    fun unlinked(): List<DomainRow> = rows().filter { it.home == null }

    /** Homes [d] on [serverId], or removes its home when null. Homing also clears the name's
     *  left-alone mark; either way the name is no longer a guess. */
    fun link(d: String, serverId: String?) {
        val name = d.lowercase()
        c.updateSettings(c.settings.copy(
            leftAlone = if (serverId == null) c.settings.leftAlone else c.settings.leftAlone - setOf("domain:$name", "domain:$d"),
            domainServers = if (serverId == null) c.settings.domainServers - name else c.settings.domainServers + (name to serverId),
            domainGuessed = c.settings.domainGuessed - name,
        ))
    }

    /** Marks [d] as used elsewhere: it loses its home server and is left alone. */
    fun useElsewhere(d: String) {
        link(d, null)
        c.leaveAlone("domain:${d.lowercase()}")
    }

    /** True when [r] has no home and was marked as left alone, under its name as written or
     *  lowercased. */
    fun isElsewhere(r: DomainRow): Boolean =
        r.home == null && ("domain:" + r.name in c.settings.leftAlone || "domain:" + r.name.lowercase() in c.settings.leftAlone)

    /** Rows with no home that were not marked as left alone. */
    fun needServer(rows: List<DomainRow> = rows()): List<DomainRow> =
        rows.filter { it.home == null && !isElsewhere(it) }

    val dnsStore get() = store
    var domainSearch by mutableStateOf("")
    var recordSearch by mutableStateOf("")
    private val collapsed = mutableStateMapOf<String, Boolean>()
    var display by mutableStateOf("list")
    internal var formOpenedAt = 0L
    var deliverability by mutableStateOf<List<CheckRow>?>(null); private set
    var deliverDomain by mutableStateOf(""); private set
    var deliverBusy by mutableStateOf(false); private set
    var deliverError by mutableStateOf(""); private set
    /**
     * Clears every piece of per-domain state before switching screens, so nothing from the
     * previous domain leaks into the new view.
     */
    fun open(d: String) {
        current = d
        zone = null; zoneError = ""
        plan = null
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
        form = null; mailMessage = ""
        mailDkim.clear(); dkimMessage = ""; checkRows = emptyList(); checkMessage = ""; ptrMessage = ""
        val m = managed(d)
        mailHost = "mail.$d"; mailIp = ""
        // runsZalvoTix is compared to true, so servers where it is null are skipped.
        mailServerId = m?.mailServerId ?: c.servers.firstOrNull { it.runsZalvoTix == true }?.id
        guessIp()
        c.setScreen(Screen.DomainView(d))
        refreshLive(force = true)
        loadZone()
    }

    fun row(d: String): DomainRow? = rows().firstOrNull { it.name == d }
    fun zoneOf(d: String): String = managed(d)?.zone ?: d.lowercase()
    fun inZone(d: String, name: String): String {
        val z = zoneOf(d)
        if (z == d.lowercase()) return name
        val sub = (d.lowercase()).removeSuffix(".$z")
        return if (name == "@" || name == "") sub else "$name.$sub"
    }

    // Host to edit with: a pending move target first, then the row's editing host, then the managed provider.
    internal fun engine(d0: String): DnsEngine? {
        val z = zoneOf(d0)
        val hostId = moveTarget[z] ?: row(z)?.editHost ?: managed(z)?.dnsProvider
            ?: return null
        val host = host(hostId) ?: return null
        return DnsEngine(host, store, lookup = lookup, now = c.p.now)
    }

    fun engineFor(d: String): DnsEngine? = engine(d)
    /**
     * Unlike engine(), this looks only at the row's editing host. A pending move target or a
     * managed provider alone does not make the domain editable here.
     */
    fun canEdit(d0: String): Boolean = row(zoneOf(d0))?.editHost?.let { host(it) != null } ?: false

    fun hostName(d: String): String? = row(d)?.editHost?.let { c.providers.displayName(it) }
    fun loadZone() {
        val d = current ?: return
        val engine = engine(d)
        // Backups and the change log are reloaded before the engine check, so they still show for
        // a domain with no editing host.
        refreshBackups(d)
        if (engine == null) { zoneError = ""; zone = null; return }
        zoneBusy = true; zoneError = ""
        c.scope.launch {
            // zoneAt is stamped only after a successful read.
            try { zone = withContext(c.p.io) { engine.host.read(d) }; zoneAt = c.p.now() }
            catch (e: DnsException) { zoneError = e.message ?: "Couldn't read the records." }
            catch (e: Exception) { zoneError = "Couldn't reach ${engine.host.name}." }
            finally { zoneBusy = false }
        }
    }

    private fun refreshBackups(d: String) {
        backups.clear(); backups.addAll(store.backups(d))
        changeLog.clear(); changeLog.addAll(store.log(d))
    }

    fun ownership(d: String, s: RRset): String? {
        val owned = store.own(d).firstOrNull { it.key == s.key } ?: return null
        val hit = owned.values.filter { it in s.values }
        // Gives null when nothing we own matches the set's key or none of its values. Gives "all"
        // when every value in the set is ours, otherwise "some".
        return if (hit.isEmpty()) null else if (hit.size == s.values.size) "all" else "some"
    }

    fun preview(title: String, edits: List<Edit>, notes: List<String> = emptyList(), reason: String = title) {
        val d = current ?: return
        val engine = engine(d) ?: return
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
        // A new preview drops any pending mail setup from an earlier plan.
        pendingMail = null
        c.scope.launch {
            try {
                val built = withContext(c.p.io) { engine.preview(d, edits) }
                // The user may have opened another domain while the plan was being built. A late
                // result is dropped so it never shows against the wrong domain.
                if (current != d) return@launch
                plan = built; planTitle = title; planReason = reason; planNotes = notes
            } catch (e: DnsException) { zoneError = e.message ?: "Couldn't read the records." }
            catch (e: Exception) { zoneError = "Couldn't reach ${engine.host.name}." }
        }
    }

    fun previewRestore(b: ZoneBackup) {
        val d = current ?: return
        val engine = engine(d) ?: return
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
        c.scope.launch {
            try {
                val built = withContext(c.p.io) { engine.previewRestore(d, b) }
                // Same guard as in preview: a restore plan built for a domain that is no longer
                // open is discarded.
                if (current != d) return@launch
                plan = built
                planTitle = "Put back the backup from " + UtcStamp.stamp(b.at)
                planReason = "Restore the backup from " + UtcStamp.stamp(b.at)
                planNotes = emptyList()
            } catch (e: DnsException) { zoneError = e.message ?: "Couldn't read the records." }
            catch (e: Exception) { zoneError = "Couldn't reach ${engine.host.name}." }
        }
    }

    fun cancelPlan() {
        plan = null
        pendingMail = null
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
    }

    fun mailServer(): Server? = controller.servers.firstOrNull { it.id == mailServerId }
    fun apply() {
        val d = current ?: return
        val p = plan ?: return
        val backend = engine(d) ?: return
        // Blocks a second apply while one is running, and plans the preview marked as not
        // applicable.
        if (applyPhase == ApplyPhase.WORKING || !p.canApply) {
            return
        }
        // The shown domain can change after a preview was made, so a plan for another domain is
        // dropped rather than applied to the wrong zone.
        if (p.domain != d) {
            plan = null
            applyPhase = ApplyPhase.FAILED
            applyMessage = "That preview was for " + p.domain + ", not " + d + ", so nothing was changed. Preview it again."
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Saving a backup, then " + backend.host.name
        controller.scope.launch {
            try {
                val applied = withContext(controller.p.io) {
                    applyPlan(backend, d, p, this@DomainsHub)
                }
                verification = applied.verification
                val pending = pendingMail
                // A waiting mail change is made only after the records it depends on were written,
                // and only for the same domain.
                if (pending != null && pending.first == d) {
                    setMail(d, true)
                    setMailServer(d, pending.third)
                }
                // Cleared on every success, so a mail change waiting for another domain is dropped
                // too.
                pendingMail = null
                applyPhase = ApplyPhase.DONE
                applyMessage = "Done. A backup of the old records is kept on this device."
                plan = null
                finishChange(d)
            } catch (e: DnsException) {
                applyPhase = ApplyPhase.FAILED
                // Only a DNS error can mean a partial write, so the backup list is reloaded here
                // but not when the host was unreachable.
                applyMessage = (e.message ?: "The change failed.") + " If anything was half-written, the backup on this device can put it right."
                refreshBackups(d)
            } catch (e: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach " + backend.host.name + ". Nothing is known to have changed; look at the records again."
            }
        }
    }

    private fun finishChange(d: String) {
        loadZone()
        refreshBackups(d)
        // The cached live facts are dropped before the forced refresh, so the old answers are not
        // shown meanwhile.
        live.remove(d)
        refreshLive(force = true)
    }

    fun undo() {
        val d = current ?: return
        val backend = engine(d) ?: return
        if (applyPhase == ApplyPhase.WORKING) {
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Undoing the last change"
        // A preview made before the undo describes records that no longer exist, so it is
        // discarded.
        plan = null
        controller.scope.launch {
            try {
                val applied = withContext(controller.p.io) {
                    backend.undo(d)
                }
                verification = applied.verification
                applyPhase = ApplyPhase.DONE
                applyMessage = "Undone. The records before the undo are in your backups."
                finishChange(d)
            } catch (e: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = e.message ?: "Couldn't undo."
            } catch (e: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach the DNS host."
            }
        }
    }

    /**
     * Newest entry first, skipping entries already undone and entries that were undos themselves;
     * null when none is left.
     */
    fun lastChange(): ChangeLog? {
        var log: ChangeLog? = null
        for (entry in changeLog.asReversed()) {
            if (entry.undone || entry.wasUndo) {
                continue
            }
            log = entry
            break
        }
        return log
    }

    fun recheck() {
        val d = current ?: return
        val backend = engine(d) ?: return
        // Nothing to check until a change has been logged.
        val log = lastChange() ?: return
        controller.scope.launch {
            verification = withContext(controller.p.io) {
                backend.verify(d, log.changes.map { org.zalvotix.admin.domains.Change(it.before, it.after) })
            }
        }
    }

    fun newRecord() {
        form = RecordForm(null, "", "A", "3600", "")
        formError = ""
    }

    fun editRecord(s: RRset) {
        form = RecordForm(s, s.name, s.type, s.ttl.toString(), s.values.joinToString("\n"))
        formError = ""
    }

    fun closeForm() {
        form = null
        formError = ""
    }

    fun previewForm() {
        val f = form ?: return
        // A blank name means the domain itself, written as "@".
        val name = f.name.trim().lowercase().ifEmpty { "@" }
        val type = f.type.trim().uppercase()
        val ttl = f.ttl.trim().toIntOrNull()
        // Blank lines are dropped, so "a\n\n b " gives ["a", "b"].
        val values = f.values.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (!Zone.validName(name)) {
            formError = "That name is not valid. Use @ for the domain itself."
            return
        }
        // Between one minute and one day; the new-record default of 3600 is one hour.
        if (ttl === null || ttl < 60 || ttl > 86400) {
            formError = "The time to live is a number of seconds between 60 and 86400."
            return
        }
        if (values.isEmpty()) {
            formError = "Give at least one value."
            return
        }
        var bad: String? = null
        for (value in values) {
            val problem = Zone.checkValue(type, value)
            if (problem !== null) {
                bad = problem
                break
            }
        }
        if (bad !== null) {
            formError = bad
            return
        }
        formError = ""
        // Checked after validation, so with no domain the form stays open with its error cleared.
        val d = current ?: return
        val edits = mutableListOf<Edit>()
        val original = f.original
        // A renamed or retyped record removes the old set first
        if (original !== null && (original.name != name || original.type != type)) {
            // The delete comes before the set, so the renamed record is not removed right after
            // being written.
            edits.add(Edit(name = original.name, type = original.type, mode = EditMode.DELETE, explicit = true))
        }
        edits.add(Edit(
            name = name,
            type = type,
            mode = EditMode.SET,
            ttl = ttl,
            values = values,
            explicit = true
        ))
        val action = if (original == null) {
            "Add a " + Zone.typeWords(type).lowercase() + " record"
        } else {
            "Change the " + Zone.typeWords(original.type).lowercase() + " record for " + Zone.fqdn(original.name, d)
        }
        preview(action, edits)
        // The form closes only once the preview was built; every failed check above keeps it open.
        form = null
    }

    fun previewDelete(s: RRset) {
        val d = current ?: return
        preview(
            "Remove the " + Zone.typeWords(s.type).lowercase() + " record for " + Zone.fqdn(s.name, d),
            listOf(Edit(name = s.name, type = s.type, mode = EditMode.DELETE, explicit = true))
        )
    }

    // Prefers the provider's address; otherwise a public IPv4 the server is reached at.
    fun guessIp() {
        val server = mailServer() ?: return
        val fromApi = (server.provider.serviceName)?.let { c.ovh.remote[it]?.ip }
        val target = Commands.sshTarget(server, c.hosts)?.first
        // Only a dotted IPv4 literal that is not private is used. Host names give "", which clears
        // any earlier guess.
        mailIp = fromApi ?: if (target != null && target.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))
            && !Commands.isPrivateAddress(target)) target else ""
    }

    fun pickMailServer(id: String) {
        mailServerId = id
        // Keys from the previously chosen server no longer apply, so they are dropped.
        mailDkim.clear()
        dkimMessage = ""
        guessIp()
    }

    fun fetchDkim() {
        val zone = current ?: return
        val server = mailServer() ?: run {
            dkimMessage = "Pick the server that runs the mail server first."
            return
        }
        // The flag is set before launching and cleared in finally, so a second tap while a query
        // runs does nothing, and a failure never leaves the button stuck.
        if (dkimBusy) return
        dkimBusy = true
        dkimMessage = "Asking ${server.name}"
        c.scope.launch {
            try {
                val (output, error) = withContext(c.p.io) { fetchDkimRun(this@DomainsHub, server) }
                when {
                    output == null -> dkimMessage = error
                        ?: "Couldn't ask the server."
                    else -> {
                        val found = Templates.dkimFrom(output.out, zone)
                        // The order matters. "not installed" is tested before read failures or a
                        // nonzero exit, so that case gets its own message.
                        if (found.isEmpty()) dkimMessage = when {
                            output.out.contains("not installed", true) ->
                                "ZalvoTix is not installed on ${server.name}."
                            output.out.contains("Could not read", true)
                                || output.exit != 0 ->
                                "The mail server on ${server.name} didn't give its records. " +
                                    "Is Stalwart installed and running? You can paste the DKIM " +
                                    "record below instead."
                            else -> "No DKIM key for $zone was found. Is $zone one of the " +
                                "mail domains on ${server.name}? You can paste the record below instead."
                        } else {
                            // Replaces the whole list, so keys pasted earlier are dropped when the
                            // server returns keys.
                            mailDkim.clear()
                            mailDkim.addAll(found)
                            dkimMessage = "Found ${if (found.size == 1) "the DKIM key" else "${found.size} DKIM keys"} " +
                                "on ${server.name}."
                        }
                    }
                }
            } catch (_: Exception) {
                dkimMessage = "Couldn't ask the server."
            } finally {
                dkimBusy = false
            }
        }
    }

    fun useDkimPaste() {
        val zone = current ?: return
        val key = Templates.dkimFromPaste(dkimPaste, zone) ?: run {
            dkimMessage = "That doesn't look like a DKIM record. It starts with v=DKIM1 and has a p= key."
            return
        }
        // Keeps one key per selector: a pasted key replaces any key with the same selector and
        // leaves the others in place.
        mailDkim.removeAll { it.selector == key.selector }
        mailDkim.add(key)
        dkimPaste = ""
        dkimMessage = "Using the pasted key (selector \"${key.selector}\")."
    }

    fun mailSpec(): MailSpec? {
        val zone = current ?: return null
        // Example: "Mail.Example.org." becomes "mail.example.org".
        val host = mailHost.trim().trimEnd('.').lowercase()
        if (!Zone.validDomain(host)) {
            mailMessage = "The mail server's name is not valid. It looks like mail.$zone."
            return null
        }
        val ip = mailIp.trim()
        // An empty address is allowed and becomes null in the spec.
        if (!ip.isEmpty() && !ip.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) {
            mailMessage = "The address looks like 203.0.113.9."
            return null
        }
        mailMessage = ""
        return MailSpec(
            zone,
            host,
            ip.ifEmpty { null },
            null,
            mailDkim.toList(),
            UtcStamp.stsId(c.p.now()),
        )
    }

    fun previewMail() {
        val spec = mailSpec() ?: return
        val result = Templates.mail(spec)
        // Missing items are reported but do not block the preview.
        if (result.missing.isNotEmpty()) {
            mailMessage = "Still needed: " + result.missing.joinToString(" ")
        }
        preview("Set up mail for ${spec.domain}", result.edits, result.notes, "Set up mail for ${spec.domain}")
        pendingMail = Triple(spec.domain, true, mailServerId)
    }

    fun runCheck() {
        val zone = current ?: return
        val spec = mailSpec() ?: return
        if (checkBusy) return
        checkBusy = true
        checkMessage = ""
        val result = Templates.mail(spec)
        c.scope.launch {
            try {
                val rows = withContext(c.p.io) { runCheckRows(result, zone, spec, this@DomainsHub) }
                checkRows = rows
                // The zone is captured before the coroutine starts, so the result is filed under
                // the domain that was checked even if the current domain changes meanwhile. A
                // later check of the same zone overwrites it.
                mailChecks[zone] = rows to c.p.now()
                // Example: 2 rows not OK out of 5 gives "2 of 5 need a look."
                checkMessage = if (rows.any { it.state != CheckState.OK })
                    "${rows.count { it.state != CheckState.OK }} of ${rows.size} need a look."
                else "Everything checks out."
            } catch (_: Exception) {
                checkMessage = "Couldn't ask DNS."
            } finally {
                checkBusy = false
            }
        }
    }

    fun previewApp() {
        val zone = current ?: return
        // An empty name means the zone apex, "@".
        val label = appLabel.trim().lowercase().ifEmpty { "@" }
        if (!Zone.validName(label)) { formError = "That name is not valid."; return }
        if (appTarget.isBlank()) {
            formError = "Say where it should point: an address like 203.0.113.9, or a host name."
            return
        }
        formError = ""
        val edits = Templates.app(zone, label, appTarget).edits
        preview("Point ${Zone.fqdn(label, zone)} at ${appTarget.trim()}", edits)
    }

    fun pickAppServer(s: Server) {
        val fromApi = s.provider.serviceName
            ?.let { c.ovh.remote[it]?.ip }
        val target = Commands.sshTarget(s, c.hosts)?.first
        // Unlike guessIp, this accepts a host name and keeps the current target when neither
        // source has a value.
        appTarget = fromApi
            ?: target?.takeUnless(Commands::isPrivateAddress)
            ?: appTarget
    }

    /**
     * Needs an OVH server, a live OVH connection and an address.
     */
    fun ptrPossible(): Boolean =
        mailServer()?.provider?.type == ProviderType.OVH && c.ovh.connected && mailIp.isNotBlank()

    // The reverse name the provider reports for the mail server's address, for showing it.
    fun ptrLookup() {
        val ip = mailIp.trim()
        val h = host("") as? OvhDnsHost ?: return
        ptrBusy = true
        c.scope.launch {
            try {
                ptrCurrent = withContext(c.p.io) { ReverseLookup(h, ip)() }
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
                withContext(c.p.io) { h.setReverse(ip, hostName) }
                val now = runCatching { withContext(c.p.io) { ReverseSeenLookup(h, ip)() } }.getOrNull()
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

    /** Look up a domain's RDAP facts, once. */
    private fun lookRdap(d: String) {
        // HashSet.add returns false when the domain is already there, so the check and the marking
        // happen in one step. A domain that has facts, or whose lookup is under way, starts
        // nothing.
        if (rdap.containsKey(d) || !rdapBusy.add(d)) return
        c.scope.launch {
            try {
                // If this throws, rdap[d] is never set and finally still frees the domain, so a
                // later call can try again.
                val body = withContext(c.p.io) { rdapBody(d) }
                rdap[d] = RdapFacts(Rdap.registrar(body), Rdap.expiry(body))
            } finally { rdapBusy.remove(d) }
        }
    }

    /**
     * Work out who keeps a domain's records: the registrar comes from RDAP and
     * the DNS company from the domain's name servers. A failed name server
     * lookup counts as no name servers.
     */
    suspend fun detect(d: String): DomainFacts =
        withContext(c.p.io) {
            val body = rdapBody(d)
            val registrar = Rdap.registrar(body)
            val ns = try { lookup.nameservers(d) } catch (e: Exception) { emptyList() }
            val company = DnsCompany.of(ns)
            val hostOf = company?.let { DnsCompany.providerId(it) }
            // True only when RDAP gave no registrar and no name servers were seen, which includes
            // a failed name server lookup.
            val nothing = registrar == null && ns.isEmpty()
            DomainFacts(d, registrar, company, hostOf, nothing)
        }

    /** The domain whose move is running now, if any. */
    fun runningMove(): String? =
        moves.entries.firstOrNull { (_, m) -> m.phase == MovePhase.WORKING || m.busy.isNotEmpty() }?.key

    /** A host's display name. */
    internal fun nameOf(hostId: String) = c.providers.displayName(hostId)

    /** Whether the move of [d] is working or busy right now. */
    fun moveBusy(d: String): Boolean {
        val m = moves[d] ?: return false
        return m.phase == MovePhase.WORKING || m.busy.isNotEmpty()
    }

    /**
     * Start moving the DNS of [d] to [hostId]. [afterZone] is kept to run once
     * the domain's DNS lives there.
     */
    fun startMove(d: String, hostId: String, afterZone: (suspend () -> Unit)? = null) {
        // Only one move at a time.
        runningMove()?.let { d2 ->
            c.say(
                if (d2 == d) "The move of $d is already under way."
                else "Wait for the move of $d2 to finish first.", true
            )
            return
        }
        val current = moves[d]
        // runningMove() already stopped WORKING and busy moves. A waiting move, such as REVIEW, to
        // the same host is kept. A finished, failed or stuck one may be restarted.
        if (current != null && current.hostId == hostId &&
            current.phase !in setOf(MovePhase.DONE, MovePhase.FAILED,
                MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK)) {
            c.say("$d is already being moved to ${nameOf(hostId)}.")
            return
        }
        // Replaced or cleared on every start, so a callback left from an earlier attempt never
        // runs for this one.
        if (afterZone != null) afterZones[d] = afterZone else afterZones.remove(d)
        // Clears any confirmation and auto-switch left from an earlier attempt before the new one
        // begins.
        moveConfirmed.remove(d)
        switchWhenCopied.remove(d)

        // Three ways to get this domain onto the new host:
        //
        //  - its records are done and the new host already lists the domain, so
        //    the move goes straight on
        //  - another linked host keeps these records, so they are read from there
        //  - neither, and only what public DNS shows is left
        if (plans.recordsDone(d) && (inventory[hostId] ?: emptyList()).any { it.name == d }) {
            moveDns(d, hostId, copyFrom = null); return
        }

        // The first other host that keeps this domain's DNS.
        var source: String? = null
        // The first match in hostIds() order wins, so that order decides which host the records
        // are read from.
        for (id in hostIds()) {
            if (id == hostId) continue
            if ((inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }) { source = id; break }
        }
        // The source must also be linked. A host listed in inventory but with no linked host falls
        // through to the public DNS path.
        if (source != null && host(source) != null) {
            // A stable copy, because the var cannot be smart-cast inside the launched lambda.
            val src = source
            moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Reading the records at ${nameOf(src)}…")
            c.scope.launch {
                // A failed read is treated like an empty zone, and both go on without copying.
                val zone = try { withContext(c.p.io) { readZone(src, d) } } catch (e: Exception) { null }
                if (zone != null && zone.rrsets.isNotEmpty()) {
                    moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW,
                        "These records at ${nameOf(src)} can be copied, so mail and everything else keeps working.",
                        records = zone.rrsets, copyFrom = src)
                } else {
                    moveDns(d, hostId, copyFrom = null)
                }
            }
            return
        }

        // No linked host keeps the records: read what public DNS shows, and ask
        // for a link first when a known host keeps them.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Looking at who keeps the records of $d…")
        c.scope.launch {
            val holders = try { withContext(c.p.io) { startMoveSeenRecords(this@DomainsHub, d) } } catch (e: Exception) { emptyList() }
            // Asked only when public DNS shows records at all.
            val linked = if (holders.isEmpty()) null else withContext(c.p.io) { resolveFromId(this@DomainsHub, d, hostId) }
            // Asking for a link comes before offering the partial public copy, so a full read is
            // preferred.
            if (linked != null) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.NEEDS_LINK,
                    "Link ${nameOf(linked)} first. It keeps the records of $d today, and they are read from there in full, so nothing in use is left behind.",
                    copyFrom = linked)
                return@launch
            }
            if (holders.isEmpty()) { moveDns(d, hostId, copyFrom = null); return@launch }
            moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW,
                "These records are what DNS shows publicly for $d. Records it cannot show are not included, so check that nothing you use is missing; you can add more at ${nameOf(hostId)} afterwards.",
                records = holders, copyFrom = "public")
        }
    }

    /**
     * The registrar whose name servers this move would switch, or null: Namecheap,
     * when a linked Namecheap account has the domain registered and the move goes
     * to a host other than Namecheap.
     */
    fun switchableRegistrar(d: String, toId: String): String? {
        val registrar = "namecheap"
        host(registrar) as? NamecheapHost ?: return null
        // Only a Namecheap entry marked registered for this domain counts, not one that merely
        // hosts its DNS.
        val owns = (inventory[registrar] ?: emptyList()).any { it.name == d && it.registered }
        if (!owns) return null
        // Compared by base id, so a destination whose base id is Namecheap switches nothing.
        val dest = ProviderCatalogue.baseId(toId)
        if (dest == registrar) return null
        return registrar
    }

    /**
     * Whether a domain's records can be copied across: true when any host other
     * than [toId] is linked and keeps this domain's DNS.
     */
    fun recordsSourceLinked(d: String, toId: String): Boolean = hostIds().any { id ->
        id != toId &&
            (inventory[id] ?: return@any false).any { it.name == d && it.hostsDns } &&
            host(id) != null
    }

    /**
     * Confirm the copied records under review and go on with the move as soon
     * as they are copied.
     */
    fun moveNow(d: String) {
        val m = moves[d] ?: return
        // Only a move under review and not busy goes on. Repeated taps while busy do nothing.
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        // Marked before confirmCopy is called.
        switchWhenCopied.add(d)
        moveConfirmed[d] = true
        confirmCopy(d, copy = true)
    }

    /** Answers the review: copy the held records across, or go on without them. */
    fun confirmCopy(d: String, copy: Boolean) {
        val statev = moves[d] ?: return
        if (statev.phase != MovePhase.REVIEW || moveBusy(d)) return

        // Leaving REVIEW before any work starts makes a second confirmation fail the phase check
        // above, so the records are never copied twice.
        moves[d] = statev.copy(phase = MovePhase.WORKING, message = "Copying the records…")

        // A ready zone takes precedence over toDefault. Declining passes a null source, so nothing
        // is copied.
        if (statev.zoneReady) writeChecklistRecords(d, statev, if (copy) statev.copyFrom else null)
        else if (statev.toDefault) useNamecheapNow(d, if (copy) statev.copyFrom else null)
        else moveDns(d, statev.hostId, if (copy) statev.copyFrom else null)
    }

    /** Can this domain's DNS move to NAMECHEAP — they're registered there AND its live DNS is reached elsewhere? */
    fun canUseNamecheapDns(d: String): Boolean {
        if (host("namecheap") !is NamecheapHost) return false
        val registered = inventory["namecheap"].orEmpty().any { it.name == d && it.registered }
        // Without live facts this is false, so the option stays hidden until the domain has been
        // checked.
        val away = live[d]?.let { it.reached && it.company != "Namecheap" } == true
        return registered && away
    }

    /**
     * Start moving this domain's DNS to Namecheap. If another host serves its records, they are read
     * first and offered for copying (review-gated); otherwise the move runs straight away.
     */
    fun useNamecheapDns(d: String) {
        // Drops any pending after-zones work left by an earlier attempt on this domain, so it
        // cannot run during this move.
        afterZones.remove(d)
        // When several hosts claim to serve this domain's DNS, the first in hostIds() order is the
        // source.
        val fromId = hostIds().firstOrNull { id ->
            id != "namecheap" && (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }
        }
        val from = fromId?.let { host(it) }

        if (fromId == null || from == null) {
            useNamecheapNow(d, copyFrom = null)
            return
        }

        // Pull the live records from the host that serves them, and stand them up as the review.
        moves[d] = DnsMoveState(
            d, "namecheap", MovePhase.WORKING,
            "Reading the records at ${nameOf(fromId)}…",
            toDefault = true,
        )
        c.scope.launch {
            // Any failure reading the zone is treated like an empty zone, so the move goes ahead
            // without copying instead of stopping.
            val zone = try { withContext(c.p.io) { host(fromId)?.read(d) } } catch (e: Exception) { null }
            if (zone == null || zone.rrsets.isEmpty()) {
                // Nothing to copy, or the host couldn't be read: move without copying.
                useNamecheapNow(d, copyFrom = null)
            } else {
                moves[d] = DnsMoveState(
                    d, "namecheap", MovePhase.REVIEW,
                    "These records at ${nameOf(fromId)} will be copied to Namecheap, so mail and everything else keeps working.",
                    records = zone.rrsets,
                    copyFrom = fromId,
                    toDefault = true,
                )
            }
        }
    }

    /**
     * Switches [d] to Namecheap's DNS, copying its records from [copyFrom] first. If anything fails
     * after the name servers were changed, the old ones are put back and checked.
     */
    private fun useNamecheapNow(d: String, copyFrom: String?) {
        val book = host("namecheap") as? NamecheapHost

        if (book == null) {
            moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED, "Namecheap isn't connected here. Connect it first.", undoNeeded = true)

            return
        }

        moves[d] = DnsMoveState(d, "namecheap", MovePhase.WORKING, "Switching $d to Namecheap's DNS…", undoNeeded = true)

        c.scope.launch {
            var copied = false

            var before: NamecheapHost.NsState? = null

            // Saved now so forgetTarget can put this entry back as it was on failure.
            val cloudflare = managed(d)

            // Read before the coroutine's work, so a failure can restore this exact target, or
            // remove it if there was none.
            val restore = moveTarget[d]

            val reason: String
            try {
                // Order matters: the records are copied before the name servers move, and the old
                // name server state is read just before the switch. copied turns true only once
                // setDefaultNameservers returns, so any earlier failure leaves nothing to put
                // back.
                val copiedNote = withContext(c.p.io) {
                    val result = copy(book, d, copyFrom)
                    before = book.nameserverState(d)
                    book.setDefaultNameservers(d)
                    copied = true
                    result.sentence(true)
                }
                // Puts the new domain on the Namecheap drawer at once instead of
                // while they wait.

                val list = inventory["namecheap"].orEmpty()

                // Skips the add if d is already listed, so there is never a duplicate.
                if (list.none { it.name == d }) inventory["namecheap"] = list + HostDomain(d, true, true)

                val ns = try { withContext(c.p.io) { book.nameservers(d) } } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

                val note = "Switched at Namecheap." + copiedNote.let { if (it.isBlank()) "" else " $it" } + " Undo puts the old name servers back."

                // What is left is the wait for the new name servers to reach everyone;
                // watchMove follows it from here.

                moves[d] = DnsMoveState(d, "namecheap", MovePhase.SET_NAMESERVERS, "Waiting for the change to reach everyone. This can take a few hours." + copiedNote.let { if (it.isBlank()) "" else " $it" }, ns, auditCanSeeDrift = true, movable = true, undoHint = note, undoNeeded = true)

                watchMove(d)

                return@launch
            } catch (e: Exception) {
                reason = when (e) {
                    is CopyFailed -> e.result.sentence(false)

                    is DnsException -> e.message ?: "Namecheap would not do that."

                    else -> "Couldn't reach Namecheap."
                }

            }
            // The name servers never changed, so put nothing back.

            if (!copied) {
                moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED, "$reason The name servers were not changed.", undoNeeded = true)

                return@launch
            }
            // The name servers were changed: put the old ones back and restore the
            // move target and managed domain as they were.

            val putBack = putNameServersBack(before, book, d)

            forgetTarget(restore, d, cloudflare)

            val note = when {
                putBack -> " The old name servers were put back (checked), so $d answers as it did before."

                else -> {
                    // Blank or unknown old servers fall back to naming the registrar's own.
                    val old = before?.servers?.joinToString(", ")?.ifBlank { null } ?: "Namecheap's own"

                    " The old name servers could NOT be put back from here: $d is now on Namecheap's " +
                            "name servers. Use Undo, or set the old ones by hand: $old. The records " +
                            "at the old company were saved in a backup."
                }
            }

            moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED, reason + note, undoNeeded = true)
        }
    }

    private suspend fun putNameServersBack(before: NamecheapHost.NsState?, book: NamecheapHost, d: String): Boolean {
        // Without the earlier state there is nothing to restore or check against, so this counts
        // as not put back.
        val old = before ?: return false

        return withContext(c.p.io) {
            runCatching {
                // If the old state used the registrar's own DNS, or listed no servers, the
                // defaults are the old state.
                if (!old.usingOurDns && old.servers.isNotEmpty()) book.setNameservers(d, old.servers) else book.setDefaultNameservers(d)
            }.isSuccess &&

            // The name servers may have changed or may not.
            // Attest against what the registrar says now, not what it said before.

            runCatching {
                val now = book.nameserverState(d)

                // Compared without regard to case but in order, so the same servers listed in
                // another order count as not restored.
                if (old.usingOurDns) now.usingOurDns else !now.usingOurDns && now.servers.map { it.lowercase() } == old.servers.map { it.lowercase() }
            }.getOrDefault(false)
        }
    }

    private fun forgetTarget(previous: String?, d: String, cloudflare: ManagedDomain?) {
        if (previous != null) moveTarget[d] = previous else moveTarget.remove(d)

        val s = c.settings

        c.updateSettings(
            s.copy(
                domains = s.domains.filterNot { it.name == d } + listOfNotNull(cloudflare)
            )
        )
    }

    /**
     * Carries the copy result so the failure message can say which records were copied.
     */
    internal class CopyFailed(val result: CopyResult) : Exception()

    /** Copies the records read at [copyFrom] (none when null) into Namecheap's list for [d]. A source
     *  that can't be read throws before anything changes; a copy that doesn't read back throws [CopyFailed]. */
    private fun copy(book: NamecheapHost, d: String, copyFrom: String?): CopyResult {
        val zone = copyFrom?.let { host(it)?.read(d)
            ?: throw DnsException("The records at ${nameOf(it)} could not be read, so the name servers were not changed.") }
            ?: return CopyResult(0, 0, emptyList(), true, null)
        val result = copyRecords(d, DnsEngine(book, store, lookup = lookup, now = c.p.now), zone.rrsets, "Copied from ${nameOf(copyFrom)}")
        if (!result.verified) throw CopyFailed(result)
        return result
    }

    /**
     * Move DNS for [d] to [hostId]: ask the host for a zone, then either carry on
     * with the move, wait for the customer to confirm an order, or point them
     * to the company's page.
     */
    fun moveDns(d: String, hostId: String, copyFrom: String?) {
        val name = nameOf(hostId)
        val host = host(hostId)
        if (host == null) {
            moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED,
                "$name isn't connected here. Connect it first.")
            return
        }
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking $name to take $d…")
        controller.scope.launch {
            val made = try {
                withContext(controller.p.io) { ZoneMaker(host, d)() }
            } catch (e: DnsException) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED,
                    e.message ?: "$name would not do that.", needsDomain = e.needsDomain, said = e.said ?: "")
                return@launch
            } catch (e: Exception) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach $name.")
                return@launch
            }
            when (made) {
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, link = made.url)
                is ZoneMake.NeedsConfirm -> {
                    // Nothing is ordered yet; the entry waits until confirmOrder or cancelOrder
                    // removes it.
                    pendingOrders[d] = made.confirm to copyFrom
                    moves[d] = DnsMoveState(d, hostId, MovePhase.CONFIRM_ORDER, made.summary)
                }
                is ZoneMake.Made -> continueMove(d, hostId, made, copyFrom)
            }
        }
    }

    /** The customer confirmed the pending order: place it, then carry on with the move. */
    fun confirmOrder(d: String) {
        // The entry is removed before anything else, so a second confirm for the same domain finds
        // nothing and returns, and the order is placed at most once.
        val entry = pendingOrders.remove(d) ?: return
        val (confirm, copyFrom) = entry
        // With no move state the entry is already gone, so the order is dropped without being
        // placed.
        val state = moves[d] ?: return
        moves[d] = state.copy(
            phase = MovePhase.WORKING, message = "Ordering the zone at ${nameOf(state.hostId)}…")
        controller.scope.launch {
            val made = withContext(controller.p.io) { confirmOrderResult(confirm, this@DomainsHub, state) }
            when (made) {
                is ZoneMake.Made -> continueMove(d, state.hostId, made, copyFrom)
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, state.hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, link = made.url)
                is ZoneMake.NeedsConfirm -> moves[d] = DnsMoveState(
                    d, state.hostId, MovePhase.FAILED,
                    "${nameOf(state.hostId)} asked for another order. Nothing more was ordered.")
            }
        }
    }

    /** Forget a pending order without ordering or cancelling anything. */
    fun cancelOrder(d: String) {
        pendingOrders.remove(d)
        // Removing the state as well clears the confirm prompt for this domain.
        moves.remove(d)
    }

    private suspend fun continueMove(d: String, hostId: String, made: ZoneMake.Made, copyFrom: String?) {
        val host = host(hostId) ?: return
        val domain = managed(d) ?: ManagedDomain(d)
        // Drops any earlier entry for the domain, so settings keep one entry per name.
        c.updateSettings(
            c.settings.copy(domains = c.settings.domains.filter { it.name != d } + domain.copy(dnsProvider = hostId))
        )
        moveTarget[d] = hostId
        var nameservers = made.nameservers
        var tries = 0
        // A new zone may not report its nameservers yet; ask again a limited number of times.
        while (nameservers.isEmpty() && tries++ < zoneWaitTries) {
            nameservers = withContext(c.p.io) { host.nameservers(d) }
            if (nameservers.isEmpty()) delay(zoneWaitMs)
        }
        if (inventory[hostId].orEmpty().none { it.name == d }) {
            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, false, true)
        }
        // Records are copied only from another host or when extra records are queued. Otherwise
        // the status message gets nothing added.
        val copied = if ((copyFrom == null || copyFrom == hostId) && extras[d].orEmpty().isEmpty()) {
            ""
        } else {
            withContext(c.p.io) { copyZoneFor(this@DomainsHub, d, copyFrom, hostId) }
        }
        extras.remove(d)
        plans.mark(d, "records")
        val after = afterZones[d] ?: plans.afterRecords(d)
        // A failing follow-up step does not stop the move.
        if (after != null) runCatching { after() }
        val atNamecheap = (host("namecheap") as? NamecheapHost) != null &&
            inventory["namecheap"].orEmpty().any { it.name == d && it.registered } &&
            hostId != "namecheap"
        moves[d] = DnsMoveState(
            d,
            hostId,
            MovePhase.SET_NAMESERVERS,
            "Waiting for your registrar. This can take a few hours." + copied,
            nameservers,
            registrarCan = atNamecheap && d !in copyUnverified,
        )
        // remove() is true only if a switch was requested, so the request is used once. The switch
        // also needs known nameservers.
        if (switchWhenCopied.remove(d) && atNamecheap && d !in copyUnverified && nameservers.isNotEmpty()) {
            setAtNamecheap(d)
        }
        watchMove(d)
    }

    /** The company a domain's registered nameservers resolve to, when no linked host
     *  belongs to it. `null` when the domain already uses the target company or a
     *  linked one, or when the company can't be adopted. */
    fun unlinkedDnsCompany(d: String, toId: String): String? {
        val company = try {
            // A failed lookup counts as no known company.
            DnsCompany.of(lookup.nameservers(d))
        } catch (e: Exception) {
            null
        } ?: return null
        val live = DnsCompany.providerId(company) ?: return null
        val base = { x: String -> ProviderCatalogue.baseId(x) }
        if (live == base(toId)) return null
        // ovh, desec and namecheap can always be adopted. Other companies only when their provider
        // is built.
        if (live !in HashSet<String>(setOf("ovh", "desec", "namecheap")) &&
            c.providers.info(live)?.built != true) return null
        // A linked host with the same base id means the company is already in use.
        the@ for (id in hostIds()) {
            if (base(id) != live) continue
            if (host(id) == null) continue@the
            return null
        }
        return live
    }

    fun publicRecords(d: String): List<RRset> {
        val l = lookup
        val out = ArrayList<RRset>()
        for (n in listOf("@", "www", "mail", "autodiscover", "autoconfig", "_dmarc")) {
            val host = if (n == "@") d else "$n.$d"
            for (t in listOf("A", "AAAA", "CNAME", "MX", "TXT")) {
                if (t == "TXT" && n !in HashSet<String>(setOf("@", "_dmarc"))) continue
                if (t == "MX" && n != "@") continue
                val records = l.ask(host, t).of(t)
                if (records.isEmpty()) continue
                // Uses the first record's TTL, clamped to 300..86400 seconds: 60 becomes 300 and
                // 172800 becomes 86400.
                val ttl = records.first().ttl.coerceIn(300, 86400)
                out.add(Zone.rrset(n, t, ttl, records.map { it.data }))
            }
        }
        // A CNAME may not share its name with other records in DNS, so every other type found at a
        // CNAME name is dropped.
        val nameHasCname = out.filter { it.type == "CNAME" }.map { it.name }.toHashSet()
        return out.filter { it.type == "CNAME" || it.name !in nameHasCname }
    }

    fun watchMove(d: String) {
        // Only one watcher per domain runs at a time.
        if (moveJobs[d]?.isActive == true) return
        moveJobs[d] = c.scope.launch {
            val started = c.p.now()
            var cur = moves[d]
            if (cur == null || cur.phase != MovePhase.SET_NAMESERVERS) return@launch
            // Checks once right away, before the first wait.
            if (checkMove(d)) return@launch
            while (c.p.now() - started <= moveGiveUpMs) {
                delay(moveEveryMs)
                cur = moves[d]
                if (cur == null || cur.phase != MovePhase.SET_NAMESERVERS) return@launch
                if (checkMove(d)) return@launch
            }
        }
    }

    /**
     * Reads the domain's live name servers and asks [DnsMove] whether they now
     * point at the move's provider. Records the result and returns whether they do.
     */
    suspend fun checkMove(d: String): Boolean {
        // With no move in progress this records nothing and reports not moved.
        val state = moves[d] ?: return false
        val provider = controller.providers.info(state.hostId)?.name ?: state.hostId
        // The expected name servers come from the move, or else from its provider;
        // a failed lookup leaves the list empty.
        val newNs = if (state.nameservers.isNotEmpty()) state.nameservers else withContext(controller.p.io) {
            runCatching { host(state.hostId)?.nameservers(d) ?: emptyList() }.getOrDefault(emptyList())
        }
        val observed = withContext(controller.p.io) { checkMoveNameservers(this@DomainsHub, d) }
        val moved = DnsMove.switched(observed, newNs, provider)
        // Re-reads the entry because it may have changed while this function was suspended; if it
        // is gone, the snapshot taken at the start is written back. The check count still builds
        // on that snapshot.
        moves[d] = (moves[d] ?: state).copy(
            phase = if (moved) MovePhase.DONE else MovePhase.SET_NAMESERVERS,
            message = if (moved) "$provider now answers for $d." else "Waiting for your registrar. This can take a few hours.",
            nameservers = newNs,
            checkedAt = controller.p.now(),
            checks = state.checks + 1,
        )
        if (moved) refreshLive(force = true)
        return moved
    }

    fun stopMove(d: String) {
        // Cancels running work before the state it writes to is removed.
        moveJobs.remove(d)?.cancel()
        moves.remove(d)
        pendingOrders.remove(d); afterZones.remove(d); switchWhenCopied.remove(d); moveConfirmed.remove(d)
    }

    fun addDomain(s: Server, d: String, dns: String, move: Boolean) {
        val manualSetup = dns == "manual"
        recordDomain(s, d, dns)
        // Live data refreshes right away, before the background work starts.
        refreshLive(force = true)
        controller.scope.launch { addDomainRun(manualSetup, this@DomainsHub, s, move, d, dns) }
    }

    /** Keeps [d] in the settings as a domain of server [s] whose records [dns] edits. */
    internal fun recordDomain(s: Server, d: String, dns: String) {
        // With manual setup the entry keeps whatever provider it already had.
        val manualSetup = dns == "manual"
        controller.updateSettings(
            controller.settings.copy(
                domains = controller.settings.domains.filterNot { it.name == d } +
                    (managed(d) ?: ManagedDomain(d))
                        .let { if (manualSetup) it else it.copy(dnsProvider = dns) },
                domainServers = controller.settings.domainServers + (d to s.id)
            )
        )
    }

    fun setAtNamecheap(d: String) {
        val state = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // Returns early with no target name servers, when the registrar step is done, or while
        // another operation is busy, so requests never overlap.
        if (state.nameservers.isEmpty() || state.registrarDone || state.busy.isNotEmpty()) return
        // Busy is set before the unverified-copy check, so fail must clear it again on that path.
        moves[d] = state.copy(registrarMessage = "", busy = "Setting the name servers at Namecheap…")
        // Name servers are left alone while the record copy is unverified.
        if (copyUnverified.contains(d)) {
            fail(d, "The records were not all copied to the new company, so the name servers were not changed.")
            return
        }
        controller.scope.launch {
            try {
                withContext(controller.p.io) {
                    saveNamecheapBackup(nc, d, this@DomainsHub, state)
                }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them.")
                return@launch
            } catch (_: Exception) {
                fail(d, "Couldn't reach Namecheap.")
                return@launch
            }
            // Setting registrarDone makes any later setAtNamecheap call return early until an undo
            // clears it.
            moves[d] = (moves[d] ?: state).copy(
                registrarDone = true, busy = "",
                registrarMessage = "Done at Namecheap. The change reaches everyone within a few hours.",
            )
        }
    }

    /**
     * Only updates a move that still exists; after stopMove the message is dropped.
     */
    internal fun fail(d: String, why: String) {
        moves[d]?.let {
            moves[d] = it.copy(
                busy = "",
                registrarMessage = "$why Namecheap's API works only once API access is on in your account and this computer's address is on its allowed list. Otherwise, set the name servers by hand with the steps below.",
            )
        }
    }

    fun undoAtNamecheap(d: String) {
        val state = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // Only one registrar operation runs per domain at a time.
        if (state.busy.isNotEmpty()) return
        // The newest Namecheap backup that saved the old name-server setting.
        val backup = store.backups(d)
            .filter { it.host == "namecheap" && it.extras.containsKey("nsUsingOurDns") }
            .maxByOrNull { it.at } ?: run {
            fail(d, "No saved copy of the old name servers was found."); return
        }
        moves[d] = state.copy(registrarMessage = "", busy = "Putting the old name servers back at Namecheap…")
        controller.scope.launch {
            try {
                withContext(controller.p.io) {
                    // The name servers saved before the change, comma-joined; none saved means
                    // Namecheap's own.
                    val back = backup.extras["nsServers"].orEmpty().split(',').filter { it.isNotBlank() }
                    if (backup.extras["nsUsingOurDns"] == "true" || back.isEmpty()) nc.setDefaultNameservers(d)
                    else nc.setNameservers(d, back)
                }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them."); return@launch
            } catch (_: Exception) {
                fail(d, "Couldn't reach Namecheap."); return@launch
            }
            // Clearing registrarDone lets setAtNamecheap run again for this domain.
            moves[d] = (moves[d] ?: state).copy(
                registrarDone = false, didItForYou = false, ourNameservers = emptyList(), busy = "",
                registrarMessage = "The old name servers are back at Namecheap.",
            )
        }
    }

    /** Put records on another host by previewing and applying them like any
     *  edit, then read the zone back to check that each one arrived. */
    internal fun copyRecords(
        d: String,
        to: DnsEngine,
        all: List<RRset>,
        reason: String,
    ): CopyResult {
        // Values are compared trimmed and in lower case; every value must appear.
        fun norm(v: String): String = v.trim().lowercase()

        val movable = all.filter { to.host.supports(it.type) }
        val skipped = all.filter { !to.host.supports(it.type) }.map { it.type }.distinct()
        if (all.isEmpty()) return CopyResult(0, 0, emptyList(), true, null)
        if (movable.isEmpty()) {
            return CopyResult(
                all.size, 0, skipped, false,
                "none of the record types can be held there",
            )
        }
        return try {
            val existing = to.host.read(d).rrsets.associateBy { it.key }
            val edits = movable.map { rr ->
                Edit(
                    rr.name, rr.type,
                    if (existing.containsKey(rr.key)) EditMode.SET else EditMode.ADD,
                    rr.ttl, rr.values, existing.containsKey(rr.key),
                )
            }
            val plan = to.preview(d, edits)
            if (plan.blockers.isNotEmpty()) {
                return CopyResult(
                    all.size, 0, skipped, false,
                    plan.blockers.first(),
                )
            }
            if (plan.changes.isNotEmpty()) to.apply(d, plan, reason)
            // Read the zone back to check that each record arrived.
            val nowHas = to.host.read(d).rrsets
            val missing = movable.filterNot { rr ->
                nowHas.any { it.key == rr.key && rr.values.all { v -> it.values.any { rv -> norm(rv) == norm(v) } } }
            }
            CopyResult(
                all.size, movable.size - missing.size, skipped,
                missing.isEmpty(),
                if (missing.isEmpty()) null
                else "${missing.size} did not appear: ${missing.take(3).joinToString(", ") { "${it.type} ${it.name}" }}",
            )
        } catch (e: Exception) {
            CopyResult(all.size, 0, skipped, false, e.message ?: "an error")
        }
    }

    /** Back up the records the domain has now and copy them, with any extras
     *  the zone does not already hold, to the host it moves to. When the old
     *  records cannot be read, nothing is copied. Returns a sentence for the
     *  user; a copy that could not be confirmed marks the domain unverified. */
    internal fun copyZone(d: String, s: String?, toId: String): String {
        copyUnverified.remove(d)
        val old: DnsHost? = if (s == null || s == "public") null else {
            host(s) ?: run { copyUnverified.add(d); return " Your old records could not be read, so none were copied. Do not switch the name servers yet." }
        }
        val to = engineFor(d) ?: return ""
        return try {
            val rrs = when {
                s == null -> HostZone(emptyList())
                old == null -> HostZone(publicRecords(d))
                else -> old.read(d)
            }
            val extras = extras[d] ?: emptyList()
            if (s != null) store.saveBackup(
                ZoneBackup(
                    d, s, c.p.now(),
                    "Before moving the DNS to ${c.providers.displayName(toId)}",
                    rrs.rrsets, rrs.readOnly, rrs.extras,
                ),
            )
            // Extras go along unless the zone already holds a record with the same key.
            val more = extras.filter { e -> rrs.rrsets.none { it.key == e.key } }
            val copied = copyRecords(
                d, to, rrs.rrsets + more,
                "Copied from ${if (s == null) "your list" else c.providers.displayName(s)}",
            )
            if (!copied.verified) copyUnverified.add(d)
            " " + (if (s != null) "The old list is saved in a backup. " else "") +
                copied.sentence(copied.verified) +
                if (copied.verified) "" else " Do not switch the name servers until the records are in place."
        } catch (e: Exception) {
            copyUnverified.add(d)
            " Your old records were not copied (${e.message ?: "an error"})." +
                (if (s != null) " The backup is on this device." else "") +
                " Do not switch the name servers until they are."
        }
    }

    fun planBusy(d: String) = d in planWork
    /** Ask the host to create the zone for the domain. When it is made, the
     *  domain is recorded as managed by that host and its records are
     *  reviewed; otherwise the move shows why it stopped. */
    fun createManagedZone(d: String, hostId: String) {
        val to = host(hostId) ?: return
        if (!planWork.add(d)) return
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking ${nameOf(hostId)} to take $d", managedZone = true)
        c.scope.launch {
            try {
                val made = try {
                    withContext(c.p.io) { ZoneMaker(to, d)() }
                } catch (e: DnsException) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        e.message ?: "${nameOf(hostId)} would not do that.",
                        managedZone = true, needsDomain = e.needsDomain, said = e.said.orEmpty(),
                    )
                    return@launch
                } catch (e: Exception) {
                    moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach ${nameOf(hostId)}.", managedZone = true)
                    return@launch
                }
                when (made) {
                    is ZoneMake.Unavailable ->
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.NEEDS_COMPANY_PAGE,
                            made.reason, link = made.url, managedZone = true,
                        )
                    is ZoneMake.NeedsConfirm ->
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.FAILED,
                            "${nameOf(hostId)} wants an order for this zone, which the checklist does not place.",
                            managedZone = true,
                        )
                    is ZoneMake.Made -> {
                        // Record the new host on the managed domain.
                        val list = managed(d) ?: ManagedDomain(d)
                        c.updateSettings(c.settings.copy(
                            domains = c.settings.domains.filterNot { it.name == d } +
                                list.copy(dnsProvider = hostId),
                        ))
                        moveTarget[d] = hostId
                        val current = inventory[hostId].orEmpty()
                        if (current.none { it.name == d })
                            inventory[hostId] = (inventory[hostId].orEmpty()) + HostDomain(d, false, true)
                        reviewRecords(d, hostId)
                    }
                }
            } finally {
                planWork.remove(d)
            }
        }
    }

    fun reviewRecords(d: String, hostId: String) {
        // A fresh review drops records added by hand for an earlier review of this domain.
        extras.remove(d)
        // Prefer copying the zone from another host that already serves DNS for or registered this
        // domain, and that can still be reached; otherwise read the records from the target host
        // itself.
        val old = hostIds().firstOrNull { h ->
            h != hostId && (inventory[h] ?: emptyList()).any { it.name == d && (it.hostsDns || it.registered) } &&
                host(h) != null
        }
        // Set before launching so the walkthrough shows as working at once.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING,
            "Looking at the records of $d…", cancellable = true)
        controller.scope.launch {
            val made = runCatching {
                withContext(controller.p.io) {
                    if (old != null) readMoveZone(this@DomainsHub, old, d)
                    else readReviewZone(this@DomainsHub, hostId, d)
                }
            }
            made.onSuccess {
                moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW, "",
                    records = it.rrsets)
            }.onFailure {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED,
                    "Could not read the current records.", problem = it.message ?: "")
            }
        }
    }

    fun addMoveRecord(d: String, type: String, name: String, value: String): String? {
        val st = moves[d] ?: return "Nothing to add to."
        val t = type.trim().uppercase()
        // A blank name means the zone apex, written "@".
        val n = name.trim().ifBlank { "@" }
        val v = value.trim()
        if (v.isBlank()) return "Type the value of the record."
        if (t !in setOf("A", "AAAA", "CNAME", "MX", "TXT")) return "Choose a record type."
        if (t == "A" && !Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(v))
            return "An A record is an address such as 203.0.113.5."
        if (t == "MX" && !Regex("^\\d+ \\S+$").matches(v))
            return "An MX record is a number and a name, such as 10 mail.example.org."
        val rr = RRset(n, t, 3600, listOf(v))
        // A record counts as a duplicate only when one with the same key already holds this exact
        // value.
        if (st.records.any { it.key == rr.key && v in it.values })
            return "That record is already in the list."
        extras[d] = (extras[d] ?: emptyList()) + rr
        moves[d] = st.copy(records = st.records + rr)
        return null
    }

    /** Write the checklist's records to the move's host, as its own job. */
    private fun writeChecklistRecords(d: String, m: DnsMoveState, copyFrom: String?) {
        moves[d] = m.copy(phase = MovePhase.WORKING,
            message = "Writing the records to ${nameOf(m.hostId)}…")
        controller.scope.launch { continueMove(d, m.hostId, ZoneMake.Made(emptyList()), copyFrom) }
    }

    fun resumeWait(d: String, hostId: String) {
        if (moves[d] != null) return
        val host = host(hostId) ?: return
        controller.scope.launch {
            // A failed lookup still starts the wait, with no old nameservers to show.
            val ns = try {
                withContext(controller.p.io) { host.nameservers(d) }
            } catch (e: Exception) {
                emptyList()
            }
            // Checked again after the lookup because another move for this domain may have started
            // meanwhile, and it must not be overwritten.
            if (moves[d] != null) return@launch
            // True only when the Namecheap host lists this domain as registered there and the move
            // is to some other host.
            val registrar = host("namecheap") is NamecheapHost &&
                (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered } &&
                hostId != "namecheap"
            moveTarget[d] = hostId
            moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS,
                "Waiting for your registrar. This can take a few hours.", nameservers = ns,
                registrarCan = registrar, cancellable = true)
            watchMove(d)
        }
    }

    class CopyResult(
        val total: Int,
        val applied: Int,
        val dropped: List<String>,
        val verified: Boolean,
        val problem: String?
    ) {
        fun sentence(ok: Boolean): String {
            // For example, applied 8, total 10, dropped ["CAA"] gives "8 of 10 records were copied
            // … CAA records cannot be held there and were not copied."
            val lost = if (dropped.isEmpty()) "" else
                " " + dropped.joinToString(", ") + " records cannot be held there and were not copied."
            return if (ok) {
                "$applied of $total records were copied and read back from the new list.$lost"
            } else {
                "Only $applied of $total records could be copied" +
                    (if (problem != null) " ($problem)" else "") +
                    ", and the new list did not read back as the old one.$lost"
            }
        }
    }
}
