package org.zalvotix.admin.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup

@Stable
class DomainsHub(private val s: AdminState) {
    val acl = AclModel(s)
    val dnsStore = s.dnsStore
    var zone by mutableStateOf<HostZone?>(null)
    var zoneError by mutableStateOf("")
    var zoneBusy by mutableStateOf(false)
    var zoneAt by mutableLongStateOf(0L)

    var domainSearch by mutableStateOf("")

    var recordSearch by mutableStateOf("")
    private val collapsed = mutableStateMapOf<String, Boolean>()

    var plan by mutableStateOf<Plan?>(null)
    var planTitle by mutableStateOf("")
    internal var planReason = ""
    var planNotes by mutableStateOf(listOf<String>())
    var applyPhase by mutableStateOf(ApplyPhase.IDLE)
    var applyMessage by mutableStateOf("")
    var verification by mutableStateOf(listOf<Verification>())

    var display by mutableStateOf("list")
    val backups = mutableStateListOf<ZoneBackup>()
    val changeLog = mutableStateListOf<ChangeLog>()
    internal val moveTarget = HashMap<String, String>()

    var form by mutableStateOf<RecordForm?>(null)
    internal var formOpenedAt = 0L

    val mailDkim = mutableStateListOf<DkimKey>()
    var mailMessage by mutableStateOf("")
    var dkimMessage by mutableStateOf("")
    var ptrMessage by mutableStateOf("")
    var mailHost by mutableStateOf("mail.")
    var mailServerId by mutableStateOf<String?>(null)
    var mailIp by mutableStateOf("")
    private var pendingMail: Triple<String, Boolean, String>? = null

    var checkRows by mutableStateOf(listOf<CheckRow>())
    var checkMessage by mutableStateOf("")

    var deliverability by mutableStateOf<List<Check>?>(null); private set
    var deliverDomain by mutableStateOf(""); private set
    var deliverBusy by mutableStateOf(false); private set
    var deliverError by mutableStateOf(""); private set

    internal val c: Controller = s.controller
    private val store: DnsStore = s.dnsStore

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
    private fun engine(d0: String): DnsEngine? {
        val z = zoneOf(d0)
        val hostId = moveTarget[z] ?: row(z)?.editHost ?: managed(z)?.dnsProvider
            ?: return null
        val host = host(hostId) ?: return null
        return DnsEngine(host, store, lookup = getLookup(), now = c.p.now)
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
            try { zone = withContext(c.p.io) { readZone(engine, d) }; zoneAt = c.p.now() }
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
                val built = withContext(c.p.io) { buildPlan(engine, d, edits) }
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
                val built = withContext(c.p.io) { restorePlan(engine, d, b) }
                // Same guard as in preview: a restore plan built for a domain that is no longer
                // open is discarded.
                if (current != d) return@launch
                plan = built
                planTitle = "Put back the backup from " + Fmt2.stamp(b.at)
                planReason = "Restore the backup from " + Fmt2.stamp(b.at)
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
}
