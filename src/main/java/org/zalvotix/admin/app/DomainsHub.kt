package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import kotlinx.coroutines.Job
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.Server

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
    }

    /** Registrar and expiry of a domain as reported over RDAP. */
    class RdapFacts(val registrar: String?, val expires: String?)

    private var bootstrapDoc: String? = null
    private var inventoryAt = 0L
    private var ipBusy = false
    private var lastTryAt = 0L
    private var pendingMail: Triple<String, Boolean, String>? = null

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
    private var autoRefresh = true
    private val liveBusy = HashSet<String>()
    private val recovered = LinkedHashSet<String>()
    private val addressRefused = mutableStateMapOf<String, Boolean>()
    private val ipAtRefusal = HashMap<String, String>()
    private var publicIp by mutableStateOf<String?>(null)
    private val linking = mutableStateMapOf<String, String>()
    private var addText by mutableStateOf("")
    private var addMessage by mutableStateOf("")
    private var current by mutableStateOf<String?>(null)
    private var zone by mutableStateOf<List<RRset>?>(null)
    private var zoneBusy by mutableStateOf(false)
    private var zoneError by mutableStateOf("")
    private var zoneAt by mutableStateOf(0L)
    private val backups = mutableStateListOf<ZoneBackup>()
    private val changeLog = mutableStateListOf<ChangeLog>()
    private var plan by mutableStateOf<ZoneMake?>(null)
    private var planTitle by mutableStateOf("")
    internal var planReason = ""
    private var planNotes by mutableStateOf(emptyList<String>())
    private var applyPhase by mutableStateOf(ApplyPhase.IDLE)
    private var applyMessage by mutableStateOf("")
    private var verification by mutableStateOf(emptyList<String>())
    private var form by mutableStateOf<Map<String, String>?>(null)
    private var formError by mutableStateOf("")
    internal val moveTarget = HashMap<String, String>()
    private var mailServerId by mutableStateOf<String?>(null)
    private var mailHost by mutableStateOf("")
    private var mailIp by mutableStateOf("")
    private val mailDkim = mutableStateListOf<DkimKey>()
    private var dkimBusy by mutableStateOf(false)
    private var dkimMessage by mutableStateOf("")
    private var dkimPaste by mutableStateOf("")
    private var mailMessage by mutableStateOf("")
    private var checkRows by mutableStateOf(emptyList<CheckRow>())
    private var checkBusy by mutableStateOf(false)
    private var checkMessage by mutableStateOf("")
    private val mailChecks = mutableStateMapOf<String, Pair<List<CheckRow>, Long>>()
    private var appLabel by mutableStateOf("")
    private var appTarget by mutableStateOf("")
    private var ptrMessage by mutableStateOf("")
    private var ptrCurrent by mutableStateOf<String?>(null)
    private var ptrBusy by mutableStateOf(false)
    private val ticks = mutableStateMapOf<String, List<Tick>>()
    private val tickLines = listOf(
        "Reading your current records", "Saving a backup",
        "Adding your server's address", "Checking it works"
    )
    private var rdapBase = "https://rdap.org/domain/"
    private val rdap = mutableStateMapOf<String, RdapFacts>()
    private val rdapBusy = HashSet<String>()
    private var rdapBootstrap = "https://data.iana.org/rdap/dns.json"
    /**
     * Kept as an Int of milliseconds (12 s), unlike the Long intervals elsewhere.
     */
    private var rdapTimeoutMs = 12000
    private val moves = mutableStateMapOf<String, DnsMoveState>()
    /**
     * 60000 ms is one minute.
     */
    private var moveEveryMs = 60000L
    /**
     * 259200000 ms is 72 hours.
     */
    private var moveGiveUpMs = 259200000L
    private var zoneWaitMs = 3000L
    /**
     * Together with zoneWaitMs this allows 20 × 3000 ms = 60 s in total.
     */
    private var zoneWaitTries = 20
    private val moveJobs = HashMap<String, Job>()
    private val extras = HashMap<String, List<RRset>>()
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String>>()
    private val moveConfirmed = mutableStateMapOf<String, Boolean>()
    private val switchWhenCopied = HashSet<String>()
    private val manualFor = mutableStateMapOf<String, Boolean>()
    private val copyUnverified = HashSet<String>()
    private val planWork = HashSet<String>()
    private val buy = DomainBuy(c, this)
    private val security = DomainSecurity(c, this)
    private val dnsApps = DnsForApps(c)
    private val plans = DomainPlans(c, this)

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
}
