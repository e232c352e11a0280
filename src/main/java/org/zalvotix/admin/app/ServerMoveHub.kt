package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlin.collections.listOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.DnsBack
import org.zalvotix.admin.model.MovePick
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ProcessStepSave
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

// Holds the server moves and the state of the move wizard.
class ServerMoveHub(internal val c: Controller) {
    internal val controller: Controller get() = c
    var dns: MoveDns = AppMoveDns(c)
    internal var provisioner: MoveProvisioner = WizardMoveProvisioner(c)
    private var doneApps = 0
    private var okFor: String? = null
    private var pwMem: String? = null
    private var restoring = false
    internal var shownStep: String? = null
    private var job: Job? = null
    private var sizesJob: Job? = null
    private var pwFor: String? = null
    // the step the current trail belongs to.
    private var trailFor: String? = null

    // whether a move resumes on its own.
    var autoResume = true

    // null until it is known.
    var mirrorCapable: Boolean? by mutableStateOf<Boolean?>(null)

    internal val eraseOk = HashSet<String>()
    internal val okSteps = HashSet<String>()
    internal val eraseAgainOk = HashSet<String>()
    val rescuePwError = mutableStateMapOf<String, String>()
    private val typedWatch = HashSet<String>()
    // poll interval and how long to wait, in milliseconds.
    var pollMs = 5000L

    /**
     * 30 × 60,000 ms is 1,800,000 ms, or thirty minutes.
     */
    var waitMs = 30 * 60_000L

    // days the old server is kept after a move.
    var keepDays = 7

    // ---- the wizard's working data ----

    internal val prep by lazy { RentedPrep(this) }

    // which server is being moved, and where to.
    var source by mutableStateOf<Server?>(null)
        private set

    var target by mutableStateOf<MoveTarget?>(null)
    var companies by mutableStateOf<List<MoveCompany>>(emptyList())
        private set

    var choicesBusy by mutableStateOf(false)
        private set

    var needBytes by mutableStateOf<Long?>(null)
        private set

    var check by mutableStateOf<MoveCheck?>(null)
        private set

    var checkFailed by mutableStateOf(false)
        private set

    var checkBusy by mutableStateOf(false)
        private set

    internal var targetCheck by mutableStateOf<MoveHostCheck?>(null)
        private set

    // the room each host has left and the containers it runs, by its ID.
    val free = mutableStateMapOf<String, Long>()

    val occupied = mutableStateMapOf<String, Int>()
    // the wizard's own words, and whether it is running.
    var message by mutableStateOf("")

    var running by mutableStateOf(false)
        internal set

    // the wizard's trail of steps, and its newest line.
    private var stepNoteState by mutableStateOf("")

    var stepNote: String
        get() = stepNoteState
        /**
         * Every write also goes into the trail, and a blank note clears it.
         */
        private set(v) {
            stepNoteState = v
            trail(v)
        }

    val stepTrail = mutableStateListOf<String>()
    // Keeps the last 40 distinct notes of the current step; a blank note or a new step starts over.
    private fun trail(line: String) {
        if (line.isBlank()) {
            stepTrail.clear()
            trailFor = null
            return
        }
        // Any failure while finding the active step counts as no step, so the note still lands in
        // the trail rather than the error reaching the setter.
        val id = runCatching { active()?.let { view(it).current?.step?.id } }.getOrNull()
        if (id != trailFor) {
            stepTrail.clear()
            trailFor = id
        }
        // A note equal to the newest line is not added twice in a row.
        if (stepTrail.lastOrNull() == line) return
        stepTrail.add(line)
        while (stepTrail.size > 40) {
            stepTrail.removeAt(0)
        }
    }

    internal var progress by mutableStateOf<MoveCli.Progress?>(null)
        private set

    internal val rows = mutableStateListOf<MoveRow>()
    // rows still needing attention.
    val toFinish: Int
        get() = rows.count { it.tone == MoveTone.AMBER || it.tone == MoveTone.RED }

    fun movedWords() =
        if (toFinish == 0) "Moved! Everything works"
        else "Moved! ${plural(toFinish, "thing")} to finish"

    var celebrate by mutableStateOf(false)
    var ready by mutableStateOf(false)
    var shownDone by mutableStateOf<String?>(null)

    /** Marks the move [id] as shown, so its done sheet isn't offered again. */
    @JvmName("setShownDoneFor")
    fun setShownDone(id: String?) { shownDone = id }
    val process by lazy { MoveProcess(this) }
    val moves get() = c.settings.serverMoves
    fun get(id: String) = moves.find { it.id == id }
    // the move that is running, or that failed.
    fun active(): ServerMove? = moves.find { it.state == "running" || it.state == "failed" }

    // the newest finished move whose old server is this one.
    fun keptOld(serverId: String) =
        moves.lastOrNull { it.state == "done" && oldIdOf(it) == serverId }

    // the new home a finished move carried a server to.
    fun movedTo(s: Server) = keptOld(s.id)?.let { server(it.bId) }

    fun movedTag(s: Server) = movedTo(s)?.let { "Moved to ${it.name}" }
    // the newest move a server is part of, as the old home or the new one.
    fun of(serverId: String) = moves.findLast { it.aId == serverId || it.bId == serverId }

    /**
     * Drops any move with the same ID and appends this one, so the list holds each ID once and the
     * newest write is last; keptOld and of rely on that order.
     */
    internal fun put(m: ServerMove): ServerMove {
        c.updateSettings(
            c.settings.copy(serverMoves = c.settings.serverMoves.filter { it.id != m.id } + m),
        )
        return m
    }

    internal fun drop(id: String) {
        c.updateSettings(
            c.settings.copy(serverMoves = c.settings.serverMoves.filter { it.id != id }),
        )
    }

    /** Forgets the move [id] once its old server has been removed from the app. */
    fun discard(id: String) {
        drop(id)
        if (shownDone == id) shownDone = null
    }

    /**
     * A null ID gives null without looking at the servers.
     */
    internal fun server(id: String?): Server? =
        if (id == null) null else c.servers.firstOrNull { it.id == id }

    // the old server is aId whether or not the entries were swapped.
    fun oldIdOf(m: ServerMove) = run {
        m.entriesSwapped
        m.aId
    }

    /**
     * True only for the move that is active, not just because the wizard is running.
     */
    fun running(m: ServerMove) = running && active()?.id == m.id

    /**
     * A move's stage is one below the MoveStage n it maps to, so stage 0 gives the step with n 1;
     * a stage past the last step gives null.
     */
    internal fun stepOf(m: ServerMove): MoveStage? =
        if (m.state == "done" || m.state == "back") null
        else MoveStage.values().firstOrNull { it.n == m.stage + 1 }

    /**
     * Only one move may be active at a time, and a server already moved away can't move again; an
     * unknown runsZalvoTix does not block a move.
     */
    fun canMove(s: Server): Boolean =
        s.paired?.isMember != true && c.hasSsh(s) && s.runsZalvoTix != false &&
            !c.backupServers.isBackupServer(s) && active() == null && keptOld(s.id) == null

    /** The servers this source can move to. */
    fun candidates(a: Server): List<Server> = c.servers
        .filter { it.id != a.id }
        // Not a member, reachable over SSH, running ZalvoTix.
        .filter { it.paired?.isMember != true && c.hasSsh(it) && it.runsZalvoTix == true }
        // Backup servers are not move targets.
        .filter { !c.backupServers.isBackupServer(it) }
        .filter { c.reach[it.id] == Reach.ONLINE && c.caps.canAdmin(it) }
        // Skip servers a finished move already went to.
        .filter { server -> moves.none { it.state == "done" && it.aId == server.id } }

    /** Opens the move screen for this server, unless another server's move is under way. */
    fun open(s: Server) {
        active()?.let { m ->
            if (m.aId != s.id) {
                // Sends the user to the active move's screen and returns before any state is
                // reset, so that move is left untouched.
                message = "Another move is under way. Finish it first."; c.screen = Screen.MoveServer(active()!!.aId); return
            }
        }
        source = s; target = null; message = ""; check = null
        needBytes = null; rows.clear(); celebrate = false
        c.screen = Screen.MoveServer(s.id)
        // Reopening the server whose move is active keeps its sizes instead of reloading them.
        if (active()?.aId != s.id) loadSizes(s)
    }

    /** Companies, each with the plans it sells. */
    fun loadChoices() {
        // One load at a time. While autoResume is off, nothing is loaded at all.
        if (choicesBusy || !autoResume) return
        choicesBusy = true
        c.scope.launch {
            try {
                val found = mutableListOf<MoveCompany>()
                for (key in listOf("contabo", "hetzner-cloud", "ovh", "upcloud")) {
                    // Only hosts known to be disconnected are skipped; an unknown state (null)
                    // still loads.
                    val h = c.host(key); if (h.connected == false) continue
                    // Refresh the host's server list unless it is already loading.
                    if (!h.remoteBusy) h.loadRemote()
                    val provider = h.provider.name
                    val subsidiary = OvhCatalogue.subsidiaryFor(c.p.locale)
                    try {
                        val catalogue = withContext(c.p.io) { h.provider.plans(subsidiary) }
                        found += MoveCompany(key, provider,
                            catalogue.plans.sortedBy { it.monthly },
                            catalogue.currency, catalogue.listPrice)
                    } catch (e: Exception) {
                        // Fall back to the last saved prices, if any.
                        val staleCatalogue = runCatching { h.provider.stalePlans(subsidiary) }.getOrNull()
                        // A failed catalogue for one host doesn't stop the others. It falls back
                        // to saved prices, or to an empty plan list carrying an error text.
                        if (staleCatalogue != null) found += MoveCompany(key, provider,
                            staleCatalogue.plans.sortedBy { it.monthly },
                            staleCatalogue.currency, staleCatalogue.listPrice, "The last saved prices")
                        else found += MoveCompany(key, provider, emptyList(), "GBP", false, "Couldn't reach $provider.")
                    }
                }
                // Companies are replaced only once every host is done. The finally block clears
                // the busy flag even if the loop throws.
                companies = found
            } finally { choicesBusy = false }
        }
    }

    /** Whether the move fits on this plan's disk. Null if [needBytes] isn't known yet. */
    fun planFits(p: Plan): Boolean? {
        val need = needBytes ?: return null
        // Plan disks are rated by usable(), not raw size. A 100 GB plan gives 100e9 × 9 / 10 − 8e9
        // = 82e9 bytes. Under about 9 GB usable() is negative, so such a plan never fits.
        return usable(p.diskGb) >= room(need)
    }

    /** A plan with no places to order it in is sold out. */
    fun soldOut(p: Plan): Boolean = p.places.isEmpty()

    /** Bytes usable on a disk of [diskGb]: 90% of it, less 8 GB. */
    private fun usable(diskGb: Int): Long = diskGb * 1_000_000_000L * 9 / 10 - 8_000_000_000L

    /** Whether the move fits on that server's disk. Null while [needBytes] or its free space is unknown. */
    fun serverFits(s: Server): Boolean? {
        val need = needBytes ?: return null
        val rooms = free[s.id] ?: return null
        // Existing servers compare measured free bytes directly, without the 90% and 8 GB cut that
        // plans and rent options get.
        return rooms >= room(need)
    }

    /** Servers at connected hosts that this move can go to, as rent options. */
    fun rentOptions(a: Server): List<RentOption> {
        val list = mutableListOf<RentOption>()
        for (key in listOf("contabo", "hetzner-cloud", "ovh", "upcloud")) {
            val hub = c.host(key); if (hub.connected == false) continue
            if (!hub.provider.hasRescue) continue
            if (hub.provider.encryptsFromHelper) continue
            for (rs in hub.remoteList) {
                // Remote servers with no linked server are always offered. The skip rules below
                // apply only to linked ones.
                val server = hub.linked(rs); if (server != null) {
                    // Skip the source, ZalvoTix servers, members, backup servers,
                    // servers a finished move went to, and kept old servers.
                    if (server.id == a.id || server.runsZalvoTix == true) continue
                    if (server.paired?.isMember == true || c.backupServers.isBackupServer(server)) continue
                    if (moves.any { it.state == "done" && it.aId == server.id }) continue
                    if (keptOld(server.id) != null) continue
                }
                list += RentOption(key, hub.provider.name, rs, server)
            }
        }
        return list
    }

    /** Each connected host's wider-rights text, paired with its hub. */
    fun widerRights(): List<Pair<String, HostHub>> =
        listOf("contabo", "hetzner-cloud", "ovh", "upcloud").mapNotNull { key ->
            val h = c.host(key)
            // Unlike the other lists, this one needs connected to be exactly true.
            if (h.connected != true) null else (h.provider.widerRights?.let { it to h })
        }

    /** Whether the move fits on the rent option's disk. Null if either size is unknown. */
    fun rentFits(o: RentOption): Boolean? {
        val need = needBytes ?: return null
        val gb = o.remote.diskGb() ?: return null
        return usable(gb.toInt()) >= room(need)
    }

    /**
     * Gives the reason only when the disk is too small. Returns null when the move fits or either
     * size is unknown.
     */
    fun rentReason(o: RentOption): String? {
        val need = needBytes ?: return null
        val gb = o.remote.diskGb() ?: return null
        val diskGb = gb.toInt()
        return if (usable(diskGb) < room(need)) "The disk holds about ${bytesWords(usable(diskGb))}. The move needs ${bytesWords(room(need))}." else null
    }

    /** Reads the disk use and installed apps of [server] into the move check, and the free disk space
     *  and app count of each candidate target. */
    fun loadSizes(server: Server) {
        sizesJob = c.scope.launch {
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
                    apps = names.size,
                    appNames = names,
                    bytes = needBytes ?: 0L,
                    vpnOn = c.settings.vpnDevices.any { d -> d.peers.any { it.serverId == server.id } },
                    devices = c.settings.vpnDevices.count { d -> d.peers.any { it.serverId == server.id } },
                    // One entry per web address of the server, with the provider only where it can
                    // change that address.
                    domains = c.dnsWanted.domainsOf(server).map { d ->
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
        source?.let { s -> checkBusy = true; loadSizes(s); val sizes = sizesJob; c.scope.launch { try { sizes?.join() } finally { checkBusy = false } } }
        // The target check belongs to one target; drop it so the new one is checked.
        targetCheck = null
        (target as? MoveTarget.Existing)?.let { t ->
            server(t.serverId)?.let { s ->
                // Wait up to 30 seconds for the source's apps, then check the target for them; a result
                // for a target that is no longer chosen is dropped.
                c.scope.launch {
                    sizesJob?.join()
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

    /** A short line naming where the apps are going. */
    fun targetLine(): String = when (val t = target) {
        is MoveTarget.New -> {
            val co = companies.firstOrNull { it.id == t.pick.provider }?.name ?: "a new server"
            "To $co · ${t.pick.planName}"
        }
        is MoveTarget.Existing -> "To ${server(t.serverId)?.name ?: "a server"}"
        is MoveTarget.Rented -> "To ${rentedName(t) ?: "a server you rent"}"
        null -> ""
    }

    /** The rent option for a picked server, found by its host and its remote id. */
    private fun rentedOption(t: MoveTarget.Rented): RentOption? =
        source?.let { rentOptions(it).firstOrNull { o -> o.hostId == t.hostId && o.remote.id == t.remoteId } }

    fun rentedName(t: MoveTarget.Rented): String? = rentedOption(t)?.name
    /**
     * The plan to mark "recommended": the first one that fits and is not sold out
     * with 8 GB of memory or more, else the first that fits and is not sold out,
     * else the first that fits.
     */
    fun recommended(co: MoveCompany): Plan? {
        // planFits may return null. Only an explicit false drops a plan, so a plan whose fit is
        // unknown stays in.
        val fits = co.plans.filter { it.fits && planFits(it) != false }
        val ok = fits.filterNot { soldOut(it) }
        // When every fitting plan fails planFits, this falls back to the first plan that fits by
        // its own flag.
        return ok.firstOrNull { it.ramGb >= 8 } ?: ok.firstOrNull() ?: fits.firstOrNull()
            ?: co.plans.firstOrNull { it.fits }
    }

    @JvmName("setTargetPicked")
    fun setTarget(t: MoveTarget?) {
        message = ""
        target = t
    }

    /** Moves the picked new server to the place [dc] of its plan; nothing when the plan has no such place. */
    fun pickDc(dc: String) {
        val pk = (target as? MoveTarget.New)?.pick ?: return
        val plan = companies.firstOrNull { it.id == pk.provider }?.plans?.firstOrNull { it.code == pk.planCode } ?: return
        val place = plan.places.firstOrNull { it.code == dc } ?: return
        message = ""
        target = MoveTarget.New(pk.copy(placeCode = place.code, place = place.city))
    }

    fun pick(co: MoveCompany, p: Plan) {
        // A plan with no places cannot be picked, and the call does nothing.
        val pk = pickOf(co, p) ?: return
        message = ""
        target = MoveTarget.New(pk)
    }

    /** The new server that plan [p] of [co] makes, at its first place; null when it has no place. */
    internal fun pickOf(co: MoveCompany, p: Plan): MovePick? {
        val pl = p.places.firstOrNull() ?: return null
        return MovePick(
            provider = co.id,
            planCode = p.code,
            planName = p.name,
            placeCode = pl.code,
            place = pl.city,
            cores = p.cpu,
            ramGb = p.ramGb,
            diskGb = p.diskGb,
            monthly = if (co.listPrice) p.monthly else p.monthlyWithVat,
            currency = co.currency,
        )
    }

    /** Share of the move done so far, by bytes or else by apps, or null before either is counted. */
    fun fraction(m: ServerMove): Float? = when {
        // A done count of zero gives null, not 0. Bytes are used only once some have moved. The
        // clamp keeps an overcount at 1.
        m.bytesTotal > 0 && m.bytesDone > 0 ->
            (m.bytesDone.toFloat() / m.bytesTotal).coerceIn(0f, 1f)
        m.appsTotal > 0 && m.appsDone > 0 ->
            (m.appsDone.toFloat() / m.appsTotal).coerceIn(0f, 1f)
        else -> null
    }

    // --- estimate ------------------------------------------------------------------

    /**
     * A rough estimate in minutes, as two bars: the whole run and the proxy part of it,
     * worked out in seconds from the bytes to move and rounded up.
     */
    fun estimate(): Pair<Int, Int> {
        val data = needBytes ?: 0L
        // This counts one second for every 20,000,000 bytes, on top of a fixed 120 seconds.
        val stack = 120 + data / 20_000_000L
        val proxy = 420 + data / 400_000_000L
        // Buying a new server adds 720 seconds. Any other target adds 60.
        val buy = if (target is MoveTarget.New) 720 else 60
        // A worked case: 2,000,000,000 bytes to a new server gives stack 220 s and proxy 425 s, so
        // (720 + 220 + 425 + 180 + 59) / 60 = 26 minutes in all, with (425 + 59) / 60 = 8 minutes
        // for the proxy.
        return ((buy + stack + proxy + 180 + 59) / 60).toInt() to ((proxy + 59) / 60).toInt()
    }

    // --- start ---------------------------------------------------------------------

    /** Why this move cannot start yet, null when it can. Says what to do, not what broke. */
    fun problem(): String? {
        val t = target ?: return "Pick where to move it."
        val need = needBytes
        return when (t) {
            is MoveTarget.New -> {
                if (need != null && usable(t.pick.diskGb) < room(need)) {
                    "That server's disk (${t.pick.diskGb} GB) is too small: ${bytesWords(need)} " +
                        "moves, and the move needs room for it twice while it runs. Pick a bigger one."
                } else null
            }
            is MoveTarget.Rented -> {
                val opt =
                    rentedOption(t) ?: return "That server is not in your hosting account any more."
                if (rentFits(opt) == false)
                    "${opt.name} is too small. ${rentReason(opt).orEmpty()}"
                else null
            }
            is MoveTarget.Existing -> {
                val s = server(t.serverId) ?: return "That server is gone."
                val freeOnIt = free[s.id]
                when {
                    (occupied[s.id] ?: 0) > 0 ->
                        "${s.name} already runs ${occupied[s.id]} apps. A move needs an empty " +
                            "ZalvoTix server."
                    // When the free space on the server is not known yet, it does not block the
                    // move.
                    need != null && freeOnIt != null && freeOnIt < room(need) ->
                        "${s.name} has ${bytesWords(freeOnIt)} free. ${bytesWords(need)} moves, " +
                            "and the move needs room for it twice while it runs. Pick a bigger server."
                    else -> null
                }
            }
        }
    }

    /**
     * Open the record of a move and, when runs resume on their own, start it.
     * Returns false and says why if the inputs are not good enough.
     */
    fun start(purchaseConfirmed: Boolean, eraseConfirmed: Boolean = false): Boolean {
        val s = source ?: return false
        val t = target ?: run { message = "Pick where to move it."; return false }

        // Buying a server and erasing a rented one are confirmed separately.
        if (t is MoveTarget.New && !purchaseConfirmed) {
            message = "Confirm the purchase first. Nothing is bought without it."
            return false
        }
        if (t is MoveTarget.Rented && !eraseConfirmed) {
            message = "Confirm first: the machine is erased and encrypted. Nothing is touched without it."
            return false
        }
        if (running || active() != null) {
            message = "A move is already under way.";
            return false
        }

        val blocker = problem()
        if (blocker != null) {
            message = blocker; return false
        }

        // A rented server that has no server record yet is adopted here, so the move
        // has a target id.
        val rentedTo: MoveTarget.Rented? = t as? MoveTarget.Rented
        var seed: Server? = null
        var targetId: String? = null
        if (rentedTo != null) {
            val opt = rentedOption(rentedTo)
            if (opt == null) {
                message = "That server is not in your hosting account any more.";
                return false
            }
            seed = opt.server
            targetId = seed?.id
            // The installer's provider is set before adopt() runs. The id is then read back from
            // the wizard.
            if (seed == null || targetId == null) {
                controller.installer.provider = rentedTo.hostId
                controller.wizard.adopt(opt.remote)
                targetId = controller.wizard.serverId
                if (targetId == null) {
                    message = "${opt.name} could not be added."; return false
                }
            }
        }

        val id = "mv" + newId()
        // A fresh password for the move, stored under its secret id.
        controller.p.secrets.put(secretId(id), controller.keyHealth.newPassword())
        val mv = ServerMove(
            id = id,
            aId = s.id,
            bId = targetId ?: (t as? MoveTarget.Existing)?.serverId,
            name = s.name,
            t is MoveTarget.New,
            pick = (t as? MoveTarget.New)?.pick,
            startedAt = controller.p.now(),
            oldHost = hostOf(s),
            appsTotal = check?.apps ?: 0,
            bytesTotal = needBytes ?: 0L,
            purchased = t !is MoveTarget.New && rentedTo == null,
            rented = rentedTo != null,
            hostId = rentedTo?.hostId.orEmpty(),
            remoteId = rentedTo?.remoteId.orEmpty(),
        )
        // Only moves to a rented server are entered here.
        if (rentedTo != null) eraseOk.add(id)
        put(mv)
        message = ""
        // Rows from an earlier move do not belong to this one.
        rows.clear();
        celebrate = false
        // Without autoResume the record is opened but nothing runs until resume is called.
        if (autoResume) launchRun(id)
        return true
    }

    /** Start a move's run again, unless it is paused or parked. */
    fun resume(id: String) {
        if (!running && autoResume) {
            val save = save(id)
            // When there is no save, the move counts as not paused.
            if ((save == null || !save.paused) && !parked(id)) launchRun(id)
        }
    }

    /** True when a step of the move is waiting or has to be done by hand. */
    private fun parked(id: String): Boolean {
        val steps = save(id)?.steps ?: return false
        return steps.values.any { it.status == "waiting" || it.status == "byhand" }
    }

    /**
     * Bring the active move's run back if it should be running and is not.
     * If it is paused or parked the move stays as it is.
     */
    fun resumeIfRunning() {
        val mv = active() ?: return
        if (mv.state != "running" || running) return
        if (save(mv.id)?.paused == true) return
        if (parked(mv.id)) return
        launchRun(mv.id)
    }

    /** Runs the move on the controller's scope. */
    internal fun launchRun(id: String) {
        // This is set before launching, so a second call in between sees the move as running.
        running = true
        job = controller.scope.launch { drive(id) }
    }

    // --- the key each move's password is stored under ------------------------------

    internal fun secretId(id: String) = "move:$id"

    internal fun password(id: String): String? {
        // The cache holds a single value, and once it is set it is returned for that same id
        // without reading the secret store again.
        if (pwFor == id) pwMem?.let { return it }
        val v = controller.p.secrets.get(secretId(id))
        pwMem = v
        pwFor = id
        return v
    }

    // Runs one move under a keep-alive hold; a stop or error marks the move as failed, and the run state
    // is always cleared at the end.
    private suspend fun drive(id: String) {
        // If the move is gone, the running flag is still cleared.
        val m0 = get(id) ?: run { running = false; return }
        val server = server(m0.aId)
        val hold = controller.p.keepAlive.hold("Moving " + m0.name, "Starting")
        try {
                // A retried failed move goes back to running with the old error cleared.
                if (m0.state == "failed") put(m0.copy(state = "running", failText = ""))
                controller.systemJobs[m0.aId] = "Moving"
                steps(id, hold)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not recorded as a failed move;
            // the finally block still clears the run state.
            throw ce
        } catch (b: Stop) {
            val m = get(id)
            if (m != null) {
                put(m.copy(state = "failed", failStep = b.step.n, failText = b.text))
                note(server, "Moving " + m0.name + " stopped", b.text, false)
            }
        } catch (e: Exception) {
            val m = get(id)
            if (m != null) {
                // An unexpected error is pinned to the step the move was on, or CHECK if none is
                // known.
                val step = stepOf(m) ?: MoveStage.CHECK
                put(m.copy(state = "failed", failStep = step.n,
                    failText = "Something went wrong (" + e::class.simpleName + ")."))
                note(server, "Moving " + m0.name + " stopped", "Something went wrong.", false)
            }
        } finally {
            running = false
            stepNote = ""
            pwMem = null
            controller.systemJobs.remove(m0.aId)
            hold.close()
        }
    }

    private fun note(s: Server?, title: String, body: String, ok: Boolean) {
        if (s != null) {
            controller.jobNote(s, "move", title, body, false)
                controller.activity.appTaskEnded(s, title, ok); }
    }

    internal fun say(m: ServerMove, text: String) {
        stepNote = text
        server(m.aId)?.let { controller.jobNote(it, "move", "Moving " + m.name, text, true) }
    }

    /**
     * Stage only moves forward: a stored stage of 4 with n = 3 stays 4. The stored copy is re-read
     * so fields written since m was read are kept.
     */
    internal fun bump(m: ServerMove, n: Int): ServerMove = put((get(m.id) ?: m).copy(stage = maxOf((get(m.id) ?: m).stage, n)))

    private suspend fun steps(id: String, hold: KeepAlive.Hold) {
        processRun(id, hold)
    }

    // Buy and bring up a new server, writing its id back to the move.
    internal suspend fun make(m0: ServerMove): ServerMove {
        var m = m0
        if (!m.newServer) return m
        // A new server that already runs ZalvoTix is used as is.
        val seed = m.bId?.let { server(it) }
        if (seed?.runsZalvoTix == true) return m

        val hooks = object : MoveHooks {
            override fun say(text: String) = this@ServerMoveHub.say(m, text)
            override fun purchasing() {
                // Each hook re-reads the stored move before writing, so changes saved in between
                // are not lost, and m tracks the latest copy for say().
                m = put((get(m.id) ?: m).copy(purchased = true))
            }
            override fun adopted(serverId: String) {
                m = put((get(m.id) ?: m).copy(bId = serverId))
            }
        }
        try {
                val sid = provisioner.make(m, hooks)
                // Records the returned id unless the adopted() hook already set it.
                if (m.bId != sid) m = put((get(m.id) ?: m).copy(bId = sid))
        } catch (t: MoveFailure) {
                throw Stop(MoveStage.MAKE, t.text)
    }
        return get(m.id) ?: m
    }

    // The new server has to run ZalvoTix before anything useful can happen on it, so a box without it,
    // or with one too old for a move, stops the move here.
    internal suspend fun checkTarget(m: ServerMove): ServerMove {
        val b = server(m.bId) ?: throw Stop(MoveStage.SETUP, "The new server is not in the app any more.")
        val probe = cmd(b, listOf("move", "status", "--json"), 60)
        if (probe.noCli) throw Stop(MoveStage.SETUP, "ZalvoTix is not on ${b.name} yet. Install it there, then try again.")
        // Missing JSON or a false "ok" is treated as a version too old.
        if (probe.obj == null || !probe.ok) throw Stop(MoveStage.SETUP, "ZalvoTix on ${b.name} is too old for a move. Update it, then try again.")
        return get(m.id) ?: m
    }

    // The outcome of a ZalvoTix command run on a server.
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    // Stops a move at the given step with a message for the user.
    internal class Stop(val step: MoveStage, val text: String) : Exception(text)

    /** Where a move stands on a server right now. */
    class Status(val phase: String, val running: Boolean, val can: List<String> = emptyList())

    /**
     * Step one: A makes this move's one-time key, and B gets ready to receive
     * with it and reports its free room. No password yet.
     */
    @Suppress("ThrowsCount")
    internal suspend fun prepareReceive(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.COPY, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        /**
         * A saved receive address means step one already ran. Return early so no second one-time
         * key is made. The server lookups above still run first, so a removed server stops the
         * move even on a rerun.
         */
        if (m.receive.isNotBlank()) return m
        val key = cmd(a, listOf("move", "key", "--json"), 120)
        val pk = MoveCli.str(key.obj, "publicKey")
        /**
         * A reply that says ok but has a blank key also stops the move.
         */
        if (!key.ok || pk.isBlank()) {
            throw Stop(MoveStage.COPY, MoveCli.error(key.obj, "${a.name} could not make the move's one-time key."))
        }
        val rx = cmd(
            b,
            listOf("move", "receive", "--json") +
                (addressFor(b)?.let { listOf("--host", it) } ?: emptyList()),
            120,
            input = pk,
        )
        if (!rx.ok || MoveCli.str(rx.obj, "host").isBlank()) {
            throw Stop(MoveStage.COPY, MoveCli.error(rx.obj, "${b.name} could not get ready to receive the move."))
        }
        // Only checked when B reports its free space and the move's size is known.
        val free = MoveCli.long(rx.obj, "freeBytes")
        if (free > 0 && m.bytesTotal > 0 && free < room(m.bytesTotal)) {
            throw Stop(
                MoveStage.COPY,
                "${b.name} has ${bytesWords(free)} free. " +
                    "${bytesWords(m.bytesTotal)} moves, and the move needs room for it twice while it runs.",
            )
        }
        /**
         * Re-read the stored move so fields saved since `m` was read are kept. Fall back to `m`
         * when nothing is stored.
         */
        return put((get(m.id) ?: m).copy(receive = rx.line, newHost = hostOf(b), publicKey = pk))
    }

    /**
     * Step two: A sends a live copy to B's receive address.
     */
    @Suppress("ThrowsCount")
    internal suspend fun copyLive(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.COPY, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        if (m.liveDone) return m
        val current = waitIdle(a)
        // A already holds at least a live copy, so only record it. Nothing is sent again.
        if (current?.phase in setOf("live-copied", "final-copied")) {
            return put(m.copy(liveDone = true))
        }
        val args = listOf("move", "send", "--to", m.receive, "--json-progress")
        val password = password(m.id)
            ?: throw Stop(MoveStage.COPY, "The move's password is missing from this device. Start the move again.")
        val done = long(a, args, password, m, setOf("live-copied", "final-copied"))
        if (!done.ok) throw Stop(MoveStage.COPY, MoveCli.error(done.obj, "The copy to ${b.name} did not finish."))
        return put(
            (get(m.id) ?: m).copy(liveDone = true, appsDone = maxOf(m.appsDone, MoveCli.long(done.obj, "apps").toInt())),
        )
    }

    /**
     * Step three: the final copy from A to B, after which A steps aside.
     */
    @Suppress("ThrowsCount")
    internal suspend fun copyFinal(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.FINAL, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.FINAL, "The new server is not in the app any more.")
        val password = password(m.id)
            ?: throw Stop(MoveStage.FINAL, "The move's password is missing from this device. Start the move again.")
        if (m.finalDone) return m
        var cur = m
        // Send again unless the final copy was marked started and A now reports "final-copied". A
        // started copy that never got there is sent a second time.
        if (!cur.finalStarted || waitIdle(a)?.phase != "final-copied") {
            // Marked as started before the final copy is sent.
            cur = put((get(cur.id) ?: cur).copy(finalStarted = true))
            val args = listOf("move", "send", "--final", "--to", cur.receive, "--json-progress")
            val done = long(a, args, password, cur, setOf("final-copied"))
            if (!done.ok) {
                throw Stop(MoveStage.FINAL, MoveCli.error(done.obj, "The final copy to ${b.name} did not finish."))
            }
            // A reports the id under which it stepped aside.
            val aside = MoveCli.str(done.obj, "asideId").removePrefix("id:")
            steppedAside(cur, a, aside)
        }
        return put((get(cur.id) ?: cur).copy(finalDone = true))
    }

    /** Checks which web addresses the move can switch and records the result on the move. */
    internal suspend fun checkAddresses(m0: ServerMove): ServerMove {
        /**
         * With the old server gone there is nothing to look up, so the move is only marked as
         * checked, with no note.
         */
        val a = server(m0.aId) ?: return put(m0.copy(addressesChecked = true))
        val b = server(m0.bId)
        // A failure to get the DNS helper ready is ignored here.
        runCatching { dns.ready() }
        val domains = runCatching { controller.dnsWanted.domainsOf(a) }.getOrDefault(emptyList())
        /**
         * The host is tried when the DNS-wanted address gives null; with no new server, newIp
         * stays null.
         */
        val newIp = b?.let { ipv4(controller.dnsWanted.ipOf(it)) ?: ipv4(it.host) }
        // Domains whose records have to be changed by hand.
        val noKey = domains.filter { !dns.canEdit(it) }
        // DNS companies that only take changes from addresses on an allowed list.
        val companies = domains
            .mapNotNull { dns.allowedListCompany(it)?.takeIf { c -> dns.canEdit(it) } }.distinct()
        val note = addressesWords(domains, noKey, companies, newIp)
        /**
         * The move is read again by id because it may have changed while this ran; m0 is used only
         * when it is no longer stored.
         */
        return put((get(m0.id) ?: m0).copy(addressesChecked = true, addressesLine = note))
    }

    /** The sentences that say what will happen to the move's web addresses. */
    internal fun addressesWords(domains: List<String>, byHand: List<String>, listed: List<String>,
                                newIp: String?): String {
        if (domains.isEmpty()) return "No web addresses to switch"
        val problems = ArrayList<String>()
        // For example, 3 domains with 1 to change by hand leaves 2 to switch.
        val mayDo = domains.size - byHand.size
        if (mayDo > 0) problems.add(plural(mayDo, "domain") + " will be switched for you")
        if (byHand.isNotEmpty()) {
            problems.add(byHand.joinToString(", ") + " " + (if (byHand.size == 1) "is" else "are") +
                " not linked to ${if (byHand.size == 1) "its" else "their"} DNS company here, so you would " +
                "change ${if (byHand.size == 1) "its" else "their"} records by hand. " +
                "Link it under Web addresses first to have it done for you")
        }
        for (c in listed) {
            val ip = if (newIp != null) ". To let the new server change them later, add $newIp to that " +
                "list" else ""
            problems.add(c + " only takes changes from addresses on your allowed list there. The " +
                "switch goes through a server it already allows" + ip)
        }
        // Sentences are joined and closed with one full stop, so "A" and "B" become "A. B.".
        return problems.joinToString(". ") + "."
    }

    /** Gets the apps ready on the new server while the old server keeps running. */
    internal suspend fun makeReady(m0: ServerMove): ServerMove {
        var m = m0
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        // Once prepared or once the final step has begun, the move is returned unchanged and the
        // new server is not run again.
        if (m.prepared || m.finalStarted) return m
        val bs = waitIdle(b)
        // A new server that already reports "prepared" is recorded without running the prepare
        // step.
        if (bs?.phase == "prepared") return put((get(m.id) ?: m).copy(prepared = true))
        if (bs != null && "prepare" !in bs.can) {
            // An older ZalvoTix cannot prepare, so the step is recorded as passed over.
            return put((get(m.id) ?: m).copy(prepared = true, preparedLine = "Passed over: ${b.name} runs " +
                "an older ZalvoTix"))
        }
        val pw = password(m.id) ?: throw Stop(MoveStage.COPY,
            "The move's password is missing from this device. Start the move again.")
        val out = long(b, listOf("move", "apply", "--prepare", "--from", "auto", "--json-progress"),
            pw, m, setOf("prepared"))
        if (!out.ok) {
            val bad = MoveCli.strings(out.obj, "failed")
            val why = if (bad.isNotEmpty())
                "${bad.size} of the apps could not be got ready on ${b.name}: ${bad.joinToString(", ")}."
            else MoveCli.error(out.obj, "${b.name} could not be got ready.")
            throw Stop(MoveStage.COPY, "$why Your server is still running: nothing is offline.")
        }
        val ready = MoveCli.long(out.obj, "ready").toInt()
        return put((get(m.id) ?: m).copy(prepared = true,
            preparedLine = if (ready > 0) "$ready apps ready" else ""))
    }

    /**
     * Records the id the new server stood aside for, together with the carried ids taken
     * from the old server's pairing, and points that pairing at the new id.
     */
    private fun steppedAside(m: ServerMove, a: Server, aside: String) {
        // Anything other than 16 lowercase hex characters is ignored and nothing is recorded.
        if (!aside.matches(Regex("[0-9a-f]{16}"))) return
        val paired = a.paired
        val m1 = get(m.id) ?: m
        // Carried ids already on the move win over the pairing. The pairing is rewritten below to
        // the new id with no former ids, so a repeat call must not read it again.
        val server = if (m1.carriedId.isBlank()) paired?.serverId ?: "" else m1.carriedId
        val former = if (m1.carriedFormer.isEmpty()) paired?.formerIds ?: emptyList() else m1.carriedFormer
        put(m1.copy(carriedId = server, carriedFormer = former, asideId = aside))
        val at = controller.servers.indexOfFirst { it.id == a.id }
        // The save happens only when the pairing does not already point at the new id.
        if (at >= 0 && paired != null && paired.serverId != aside) {
            controller.servers[at] = controller.servers[at].copy(
                paired = paired.copy(serverId = aside, formerIds = emptyList()))
            controller.save()
        }
    }

    /**
     * Restore the move onto the new server.
     * Replayable: a run that already reached "applied" is not launched again.
     */
    internal suspend fun restoreApply(m0: ServerMove): ServerMove {
        val new = server(m0.bId) ?: throw Stop(MoveStage.FINAL, "The new server is not in the app any more.")
        val pw = password(m0.id)
            ?: throw Stop(MoveStage.FINAL, "The move's password is missing from this device. Start the move again.")
        /**
         * Checked only after both lookups, so a move whose new server or password is gone still
         * stops here even when already applied.
         */
        if (m0.applied) return m0

        val idle = waitIdle(new)
        /**
         * Re-reads the stored move so fields saved since m0 was read are kept, falling back to m0
         * if it is no longer stored.
         */
        if (idle?.phase == "applied") return put((get(m0.id) ?: m0).copy(applied = true))

        val out = long(new, listOf("move", "apply", "--from", "auto", "--json-progress"), pw, m0, setOf("applied"))
        if (!out.ok) {
            val failed = MoveCli.strings(out.obj, "failed")
            throw Stop(
                MoveStage.FINAL,
                if (failed.isNotEmpty())
                    "${failed.size} of the apps did not come up on ${new.name}: ${failed.joinToString(", ")}."
                else MoveCli.error(out.obj, "${new.name} did not finish restoring."),
            )
        }
        /**
         * A zero, negative or missing count keeps the earlier appsDone.
         */
        val restored = MoveCli.long(out.obj, "restored").toInt().takeIf { it > 0 }
        return put((get(m0.id) ?: m0).copy(applied = true, appsDone = restored ?: m0.appsDone))
    }

    private fun ends(m: ServerMove): Pair<Server, Server> {
        val old = server(m.aId) ?: throw Stop(MoveStage.SWITCH, "The old server is not in the app any more.")
        val new = server(m.bId) ?: throw Stop(MoveStage.SWITCH, "The new server is not in the app any more.")
        return old to new
    }

    /**
     * Switch the web addresses to the new server, unless that step is already done.
     */
    internal suspend fun switchAddresses(m0: ServerMove): ServerMove {
        val (old, new) = ends(m0)

        // Already switched, with nothing left to do by hand.
        if (m0.dnsDone && m0.dnsManual.isEmpty() && m0.stage >= 6) return m0

        say(m0, "Switching the web addresses")
        return switchDns(m0, old, new)
    }

    /**
     * Switch the devices over to the new server, swap the two servers' entries and take over
     * the pairing. The device switch and the swap are skipped once they are done.
     */
    internal suspend fun switchDevicesAndNames(m0: ServerMove): ServerMove {
        val (old, new) = ends(m0)
        var m = m0
        if (!m.devicesDone) {
            say(m, "Switching your devices")
            m = switchDevices(m, old, new)
        }
        if (!m.entriesSwapped) m = swapEntries(m, new, old, "Old ${m.name}")
        // Runs on every call, even when both earlier steps were already done.
        takeOverPairing(m)
        return m
    }

    /**
     * Ask the new server to release the certificates it holds, checking up to three times.
     * Best-effort: the move is marked as released either way.
     */
    internal suspend fun releaseCerts(m0: ServerMove): ServerMove {
        val new = server(m0.bId)
        if (new != null) {
            for (attempt in 0 until 3) {
                val certs = cmd(new, listOf("move", "certs", "--json"), 120)
                // Retries only while certificates are still held and not released; any other
                // answer, including no JSON, ends the loop.
                if (!(MoveCli.bool(certs.obj, "held") && !MoveCli.bool(certs.obj, "released"))) break
                // Waits only between attempts, so at most two delays.
                if (attempt < 2) delay(pollMs)
            }
        }
        // Set even when the server is gone or still holds certificates.
        return put((get(m0.id) ?: m0).copy(certsDone = true))
    }

    /**
     * Switches the web addresses of a move from the old server [a] to the new server [b]. The
     * records to change come from the new server's DNS plan or, without one, from the records
     * wanted for [a]. They are written per domain, and what is needed to move them back is kept
     * in the move.
     */
    private suspend fun switchDns(m0: ServerMove, a: Server, b: Server): ServerMove {
      var m = m0
      val plan = cmd(b, listOf("move", "dns-plan", "--json"), 120)
      val newIp = (if (plan.ok) MoveCli.str(plan.obj, "newAddress") else "").ifBlank { null }
        ?: ipv4(controller.dnsWanted.ipOf(b)) ?: ipv4(b.host)
      val oldIps: List<String> = (if (plan.ok) MoveCli.strings(plan.obj, "oldAddresses") else emptyList())
        .ifEmpty { listOfNotNull(m.oldHost.takeIf { ipv4(it) != null } ?: ipv4(controller.dnsWanted.ipOf(a))) }

      val recs = ArrayList<Rec>()
      /**
       * A "domains" key that is present but empty still counts as the server's own plan, so the
       * fallback below is skipped and the plan's empty list stands.
       */
      if (plan.ok && (MoveCli.list(plan.obj, "domains").isNotEmpty() || plan.obj?.get("domains") != null)) {
        for (domain in MoveCli.list(plan.obj, "domains")) {
          for (record in MoveCli.list(domain, "records")) {
            val state = MoveCli.str(record, "state")
            if (state != "change" && state != "add") continue
            recs += Rec(
              MoveCli.str(domain, "domain"),
              MoveCli.str(record, "name"),
              MoveCli.str(record, "type"),
              MoveCli.str(record, "value").ifBlank { null },
              MoveCli.strings(record, "current"),
              state,
            )
          }
        }
      } else if (newIp != null) {
        // No plan from the server: point the wanted records of the old server at the new address.
        for ((domain, edits) in controller.dnsWanted.wanted(a)) {
          for (edit in edits) {
            // With no old address known, every wanted A record matches and is pointed at the new
            // address.
            if (edit.type == "A" && edit.values.any { oldIps.contains(it) || oldIps.isEmpty() }) {
              recs += Rec(domain, edit.name, "A", newIp, edit.values, "change")
              continue
            }
            if (edit.type == "TXT" && edit.values.any { value -> oldIps.any { value.contains(it) } }) {
              val txts = edit.values.map { v -> var txt = v; for (ip in oldIps) txt = txt.replace(ip, newIp); txt }
              recs += Rec(domain, edit.name, "TXT", txts.first(), edit.values, "change", txts)
            }
          }
        }
      }

      /**
       * The move stops only when the plan failed and the fallback found nothing. A good plan that
       * lists no records goes on.
       */
      if (!plan.ok && recs.isEmpty()) {
        val why = MoveCli.error(plan.obj, "").ifBlank { null }?.let { " ($it)" } ?: ""
        throw Stop(MoveStage.SWITCH, "${b.name} did not say which web addresses to switch$why. Nothing was changed. Try again.")
      }
      controller.p.log(
        "move: web addresses to switch: ${recs.size} (the server's own list: ${plan.ok})" +
          recs.joinToString("") { " ${it.name}.${it.domain}/${it.type}" }.take(400)
      )

      val back = ArrayList(m.dnsBack)
      val manual = ArrayList<String>()
      dns.ready()
      reverseName(plan.obj, b)
      /**
       * Strays are added after the log line, so the logged count leaves them out.
       */
      recs += strays(recs, oldIps, newIp)

      // Drop the records that already hold the wanted values.
      for (domain in recs.map { it.domain }.distinct()) {
        if (!dns.canEdit(domain)) continue
        val live = dns.records(domain) ?: continue
        // A record with no wanted values is never dropped here, so deletes always go through.
        recs.removeAll { r ->
          r.domain == domain && plain(r.values ?: listOfNotNull(r.value)).let { want ->
            want.isNotEmpty() &&
              live.firstOrNull { it.name == r.name && it.type == r.type }?.let { plain(it.values) } == want
          }
        }
      }

      for ((domain, rs) in recs.groupBy { it.domain }) {
        val edits = rs.map { r ->
          if (r.value == null) {
            Edit(r.name, r.type, EditMode.DELETE, explicit = true, why = "Moved to ${b.name}")
          } else {
            Edit(r.name, r.type, EditMode.SET, 300, r.values ?: listOf(r.value), true, why = "Moved to ${b.name}")
          }
        }
        if (!dns.canEdit(domain)) {
          // Domains this tool cannot edit are left to the user.
          for (r in rs) manual += "$domain \u00b7 ${r.name} ${r.type} ${r.value ?: "(remove)"}"
          continue
        }
        val error = dns.write(domain, edits, "Move ${m.name} to ${b.name}")
        if (error != null) {
          throw Stop(
            MoveStage.SWITCH,
            "The web addresses of $domain could not be switched: $error" +
              if (back.size > m.dnsBack.size) " The ones already switched are kept in the move, so Move back puts them right." else ""
          )
        }
        for (r in rs) {
          // An entry kept from an earlier attempt is not replaced, so its "current" values stay
          // those from before the first switch.
          if (back.any { it.domain == domain && it.name == r.name && it.type == r.type }) continue
          back += DnsBack(domain, r.name, r.type, r.current, r.values ?: listOfNotNull(r.value))
        }
        // Saved after each domain, so a later failure still leaves these entries for Move back. The
        // Stop message above relies on this.
        put((get(m.id) ?: m).copy(dnsBack = back.toList()))
      }

      /**
       * If no new address was found, the earlier newHost is kept.
       */
      m = put((get(m.id) ?: m).copy(dnsDone = true, dnsBack = back, newHost = newIp ?: m.newHost, dnsManual = manual))
      return m
    }

    private fun plain(names: List<String>): Set<String> =
        names.map { it.trim().trim(*charArrayOf()).trimEnd(*charArrayOf()).lowercase() }.toSet()

    /**
     * Sets the reverse name of the public mail address named in the move plan
     * and logs whether it worked.
     */
    private suspend fun reverseName(plan: JsonObject?, b: Server) {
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
            controller.settings.domains.map { it.name }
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

    /**
     * Points the VPN peers that dialled the old server at the new server's endpoint and records
     * both endpoints and the new address on the move.
     */
    private suspend fun switchDevices(move: ServerMove, oldServer: Server, newServer: Server): ServerMove {
        val e = cmd(newServer, listOf("move", "endpoints", "--json"), 120)
        val vpn = MoveCli.obj(e.obj, "vpn")

        // The public address that will own the entries from now on: the reported one first,
        // then DNS, then the move's new host, then the server's own host.
        val newAddress = if (e.ok) MoveCli.str(e.obj, "newAddress") else ""
        val owner = newAddress.ifBlank {
            ipv4(controller.dnsWanted.ipOf(newServer))
                ?: move.newHost.ifBlank { null }
                ?: hostOf(newServer)
        }
        // Addresses the old server was reached by.
        val reported = if (e.ok) MoveCli.strings(e.obj, "oldAddresses") else emptyList()
        // The reported addresses come first, then the move's old host and the server's host;
        // blanks and repeats are dropped.
        val oldAddresses = (reported + listOf(move.oldHost, hostOf(oldServer)))
            .filter { it.isNotBlank() }.distinct()
        val newEndpoint = MoveCli.str(vpn, "newEndpoint").ifBlank { null }
        val oldEndpoint = MoveCli.str(vpn, "oldEndpoint").ifBlank { null }

        var changed = false
        val devices = controller.settings.vpnDevices.map { device ->
            val peers = device.peers.map { p ->
                if (p.serverId != oldServer.id || p.endpoint == null) {
                    return@map p
                }
                val host = NetworksHub.endpointHost(p.endpoint)
                // Only peers that dial an old address or the reported old endpoint move.
                val belongs = host in oldAddresses || p.endpoint == oldEndpoint
                if (!belongs) {
                    return@map p
                }
                changed = true
                // keep the port the device dials on; replace only whom it dials.
                val port = p.endpoint.substringAfterLast(':', "")
                // A reported new endpoint replaces the whole value, port included; only without it
                // are the owner and the kept port joined.
                val dial = newEndpoint ?: "$owner:$port"
                p.copy(endpoint = dial)
            }
            device.copy(peers = peers)
        }
        // Settings are written only when at least one peer was re-pointed.
        if (changed) {
            controller.updateSettings(controller.settings.copy(vpnDevices = devices))
        }
        val moveNow = get(move.id) ?: move // take the freshest row.
        return put(moveNow.copy(
            devicesDone = true,
            oldEndpoint = oldEndpoint.orEmpty(), newEndpoint = newEndpoint.orEmpty(), newHost = owner,
        ))
    }

    /**
     * Lets the live server take over the old server's entry and every settings reference to it;
     * the old server is relabelled. The old server's host inside URLs is replaced by the live one's.
     */
    private fun swapEntries(move: ServerMove, live: Server, old: Server, oldLabel: String, only: List<String>? = null): ServerMove {
        val swapHost = { s: String? ->
            s?.let { if (old.host.isNotBlank()) it.replace(old.host, live.host) else it }
        }
        val liveAt = controller.servers.indexOfFirst { it.id == live.id }
        val oldAt = controller.servers.indexOfFirst { it.id == old.id }
        // If either server is gone, nothing changes and the move is returned without being saved
        // or marked swapped.
        if (liveAt < 0 || oldAt < 0) {
            return move
        }
        // The live server takes over the old server's name, looks, links and apps.
        controller.servers[liveAt] = live.copy(
            name = move.name,
            icon = old.icon, colour = old.colour, group = old.group,
            notes = old.notes,
            webUrl = swapHost(old.webUrl) ?: live.webUrl,
            defaultWay = old.defaultWay,
            links = old.links.map { l -> l.copy(url = swapHost(l.url) ?: l.url) },
            quickCommands = old.quickCommands,
            apps = old.apps ?: live.apps,
        )
        controller.servers[oldAt] = old.copy(name = oldLabel, group = old.group)

        // Re-point every settings reference from the old server to the live one.
        controller.updateSettings(controller.settings.copy(
            domainServers = controller.settings.domainServers.mapValues { (_, v) ->
                if (v == old.id) live.id else v
            },
            domains = controller.settings.domains.map { d ->
                d.copy(
                    mailServerId = if (d.mailServerId == old.id) live.id else d.mailServerId,
                    serverIds = d.serverIds.map { if (it == old.id) live.id else it },
                )
            },
            vpnDevices = controller.settings.vpnDevices.map { d ->
                d.copy(peers = d.peers.map { p ->
                    if (p.serverId == old.id) p.copy(serverId = live.id) else p
                })
            },
            vpnPeers = controller.settings.vpnPeers.toMutableMap().also { m ->
                m.remove(old.id)?.let { m[live.id] = it }
            },
        ))

        // Move the user's own SSH names from the old server to the live one and record
        // the ones that moved.
        val moved = mutableListOf<String>()
        if (controller.sshNames.available) {
            val names = server(old.id)?.sshNames.orEmpty()
                .filter {
                    // A null list moves every matching name; otherwise only "name|kind" keys in
                    // it.
                    it.mine &&
                        !it.old &&
                        !it.unlock &&
                        (only == null || "${it.name}|${it.kind}" in only)
                }
            for (n in names) {
                // A failure on one name does not stop the rest. Null from remove and add is
                // treated as success. The name leaves the old server before it is added to the
                // live one, so a failed add leaves it on neither and it is not recorded.
                runCatching {
                    val from = server(old.id)
                    if (from != null && controller.sshNames.remove(from, n.name) == null) {
                        val to = server(live.id)
                        if (to != null && controller.sshNames.add(to, n.name, n.kind) == null) {
                            moved += "${n.name}|${n.kind}"
                        }
                    }
                }
            }
        }
        controller.select(live.id)

        val moveNow = get(move.id) ?: move // take the freshest row.
        return put(moveNow.copy(
            entriesSwapped = true,
            oldName = oldLabel,
            sshMoved = moved,
        ))
    }

    /**
     * Moves this device's pairing from the old server to the new one, when the new one
     * has no pairing of its own yet.
     */
    internal suspend fun takeOverPairing(m: ServerMove) {
        val b = server(m.bId) ?: return
        if (b.paired != null) return
        val a = server(m.aId) ?: return
        val paired = a.paired ?: return
        if (paired.isMember) return
        // A carried ID wins over the old server's ID.
        val id = m.carriedId.ifBlank { paired.serverId }
        val bi = c.servers.indexOfFirst { it.id == b.id }
        if (bi < 0) return
        val keepFormer = if (m.carriedId.isNotBlank()) m.carriedFormer else paired.formerIds
        /**
         * Addresses are cleared so they belong to the new server only,
         * and success below is judged by the repair filling addresses back in.
         */
        c.servers[bi] = b.copy(
            paired = paired.copy(
                serverId = id,
                addresses = emptyList(),
                formerIds = keepFormer,
            ),
        )
        val repaired = try {
            withContext(c.p.io) { c.pair.health.repair(c.servers[bi]) }
        } catch (e: Throwable) {
            AppResult.Err("error", e.message ?: "it failed")
        }
        // Look the new server up again, the list may have changed during the repair.
        val now = c.servers.indexOfFirst { it.id == b.id }
        /**
         * An Ok result with no addresses still counts as failed and is rolled back.
         */
        if (repaired is AppResult.Ok && c.servers.getOrNull(now)?.paired?.addresses?.isNotEmpty() == true) {
            c.save()
            c.p.log("move: this device's pairing went to ${b.name}")
            return
        }
        // The repair did not take, so the new server's entry goes back to having no pairing.
        if (now >= 0) {
            c.servers[now] = c.servers[now].copy(paired = null)
            c.save()
        }
        c.p.log(
            "move: this device's pairing could not go to ${b.name}: " +
                ((repaired as? AppResult.Err)?.message ?: "the server did not say where its panel answers"),
        )
    }

    /** Once the move's DNS is done, switches web addresses still left on the old server. */
    private suspend fun switchLeftovers(m0: ServerMove, b: Server) {
        if (!m0.dnsDone) return
        val a = server(m0.aId) ?: return
        try {
            switchDns(get(m0.id) ?: m0, a, b)
        } catch (e: Throwable) {
            c.p.log("move: looking for web addresses left on the old server failed: " + e.message)
        }
    }

    /**
     * Runs the move check on the new server, fills the rows from it and records how the
     * server ID item went.
     */
    internal suspend fun verify(m0: ServerMove): ServerMove {
        val b = server(m0.bId) ?: throw Stop(MoveStage.CHECK, "The new server is not in the app any more.")
        switchLeftovers(m0, b)
        // A failed pairing takeover never stops the check. The move is read again because
        // switchLeftovers may have stored a newer copy.
        runCatching {
            takeOverPairing(get(m0.id) ?: m0)
        }
        val out = cmd(b, listOf("move", "verify", "--json"), 300)
        val items = MoveCli.list(out.obj, "items")
        if (out.obj == null || items.isEmpty())
            throw Stop(MoveStage.CHECK, MoveCli.error(out.obj, b.name + " did not say how the check went."))
        // Rows are replaced only after the reply has items, so a missing or empty reply keeps the
        // earlier rows.
        rows.clear()
        items.mapTo(rows) { rowOf(it) }
        val red = rows.filter { it.tone == MoveTone.RED }
        if (red.isNotEmpty())
            // Any red row stops the check, e.g. two red rows give "A, B need a look on X."
            throw Stop(MoveStage.CHECK, red.joinToString(", ") { it.title } + " ${if (red.size == 1) "needs" else "need"} a look on ${b.name}.")
        // The server ID item, if the check reported one.
        val idItem = items.firstOrNull { MoveCli.str(it, "item") == "serverId" }
        // Built on the latest stored copy of the move, or m0 if none, so earlier steps' changes
        // are kept.
        return put((get(m0.id) ?: m0).copy(
            verified = true,
            serverIdSeen = idItem != null,
            serverIdOk = idItem != null && MoveCli.bool(idItem, "pass"),
            serverIdLine = MoveCli.str(idItem, "detail"),
        ))
    }

    internal fun rowOf(o: JsonObject): MoveRow {
        val item = MoveCli.str(o, "item")
        val pass = MoveCli.bool(o, "pass")
        val detail = MoveCli.str(o, "detail")
        val skipped = MoveCli.bool(o, "skipped")
        /**
         * A missing or non-primitive "waiting" counts as 0.
         */
        val waiting = o["waiting"]?.takeIf { it is JsonPrimitive }
            ?.let { MoveCli.long(o, "waiting") } ?: 0L
        val tone = when {
            skipped -> MoveTone.GREY
            pass -> MoveTone.GREEN
            // Web addresses and mail that are still waiting are shown as pending, not failed.
            item in setOf("domains", "mail") &&
                (waiting > 0L || detail.contains("point", ignoreCase = true)) -> MoveTone.AMBER
            else -> MoveTone.RED
        }
        return MoveRow(item, itemName(item), detail, tone, skipped)
    }

    internal fun itemName(item: String): String = when (item) {
        "vpn" -> "Private network"
        "ssh" -> "SSH keys"
        "firewall" -> "Firewall"
        "health" -> "Health"
        "apps" -> "Apps"
        "domains" -> "Web addresses"
        "mail" -> "Mail"
        "webui" -> "Sign-ins"
        "secrets" -> "Passwords and keys"
        "serverId" -> "Server ID"
        else -> item.replaceFirstChar { it.uppercase() }
    }

    /**
     * Ask the new server to delete its temporary move account, after switching the
     * leftovers over. Marks the move as cleaned and forgets the temporary password.
     */
    internal suspend fun cleanupReceive(m0: ServerMove): ServerMove {
        var m = m0
        val b = server(m.bId) ?: return m
        if (m.cleaned) return m
        // Leftovers are switched before the account is deleted, never after.
        switchLeftovers(m, b)
        val out = cmd(b, listOf("move", "cleanup", "--json"), 120)
        if (!out.ok) {
            throw Stop(
                MoveStage.CHECK,
                "The temporary account on ${b.name} could not be removed. Try again when it answers.",
            )
        }
        // Re-read the stored move by id so fields saved while the cleanup command ran are not
        // overwritten by the stale copy. It falls back to the passed move if none is stored.
        m = put((get(m.id) ?: m).copy(cleaned = true))
        // Forget the temporary password with the account it logs in to.
        forgetPassword(m.id)
        return m
    }

    /** Marks the move done and keeps the old server for [keepDays] days. */
    internal suspend fun finish(m0: ServerMove) {
        val now = controller.p.now()
        // The Int is widened to Long before multiplying, so large day counts do not overflow. For
        // example, 7 days gives now + 604,800,000 ms.
        val cleanAfter = now + keepDays * 86_400_000L
        val m = put(
            (get(m0.id) ?: m0).copy(
                stage = 6,
                state = "done",
                keptUntil = cleanAfter,
            ),
        )
        celebrate = true
        // Report the finished move on the old server.
        server(m.aId)?.let { a ->
            note(
                a,
                "Moved ${m.name}. Everything works",
                "The old server is kept for $keepDays days.",
                ok = true,
            )
        }
    }

    /** Drop the password saved for the move. */
    internal fun forgetPassword(id: String) {
        controller.p.secrets.delete(secretId(id))
    }

    /** The saved progress of the process with this id, if any. */
    internal fun save(id: String): ProcessSave? =
        controller.settings.processes.firstOrNull { it.id == id }

    /**
     * Any save with the same id is replaced and the new one is appended, so each id appears at
     * most once.
     */
    private fun putSave(s: ProcessSave) {
        val set = controller.settings
        controller.updateSettings(set.copy(
            processes = set.processes.filterNot { it.id == s.id } + s,
        ))
    }

    /** Records a step's status, time and note in the move's save. */
    internal fun record(m: ServerMove, stepId: String, status: String, line: String = "") {
        // With no save yet, a fresh "MOVE" save is started. An existing step keeps its other
        // fields, and only status, time and line are replaced.
        val cur = save(m.id) ?: ProcessSave(m.id, "MOVE", m.aId)
        val step = cur.steps[stepId] ?: ProcessStepSave()
        putSave(cur.copy(steps = cur.steps + (stepId to step.copy(
            status = status, at = controller.p.now(), line = line,
        ))))
    }

    /** The step context of a move. */
    internal fun ctx(m: ServerMove) = ProcessCtx(controller, m.id, m.aId)

    /**
     * How many records the DNS plan of the new server says still need to change or be
     * added. Null when the plan could not be read.
     */
    internal suspend fun dnsLeft(b: Server): Int? {
        val out = cmd(b, listOf("move", "dns-plan", "--json"), 120)
        if (!out.ok) return null
        // The count covers every domain. Two domains with 1 "change" and 2 "add" records give 3.
        // Zero means nothing left, unlike null, which means the plan was unreadable.
        return MoveCli.list(out.obj, "domains").sumOf {
            MoveCli.list(it, "records").count {
                val state = MoveCli.str(it, "state")
                state == "change" || state == "add"
            }
        }
    }

    /** The step list, restricted to what applies, with state merged from the save. */
    fun view(m: ServerMove): ProcessView {
        val c = ctx(m)
        val save = save(m.id)
        // Steps are numbered across all groups.
        var n = 0
        val groups = process.groups.mapNotNull { (title, all) ->
            val steps = all.filter { it.applies(c) }.map { step ->
                n++
                val entry = save?.steps?.get(step.id)
                // Detection wins over the save, so a step found done shows as done even if its
                // saved status says otherwise.
                val done = step.detect(c) is StepStatus.Done
                // A failed move shows the step it failed on as failed, not as waiting to run.
                val failed = m.state == "failed" && !done && entry?.status == "failed"
                val state = when {
                    done -> ProcState.DONE
                    failed -> ProcState.FAILED
                    entry?.status == "waiting" -> ProcState.NEEDS_YOU
                    entry?.status == "byhand" -> ProcState.BY_HAND
                    // A saved "running" step only shows as running while the move runs.
                    running && entry?.status == "running" -> ProcState.RUNNING
                    else -> ProcState.WAITING
                }
                StepView(
                    step = step,
                    state = state,
                    mode = modeOf(m, step),
                    // What actually happened. A finished step reports its result;
                    // anything else keeps the note it left when it ended.
                    line = if (done) step.resultLine(m) else entry?.line ?: "",
                    number = n,
                )
            }
            // Groups left with no applying steps are dropped rather than shown empty.
            if (steps.isEmpty()) null else GroupView(title, steps)
        }
        return ProcessView(groups = groups, paused = save?.paused ?: false)
    }

    /** The mode a step actually gets: a manual mode with no command behaves as automatic. */
    internal fun modeOf(m: ServerMove, step: MoveStep): StepMode {
        val mode = ctx(m).mode(step.id)
        return if (mode == StepMode.MANUAL && step.manualCmd(m) == null) {
            StepMode.AUTO
        } else {
            mode
        }
    }

    /**
     * The latest move that this server is part of, as old or new server, and that is
     * still running or has failed.
     */
    fun liveFor(serverId: String): ServerMove? =
        moves.lastOrNull {
            (it.aId == serverId || it.bId == serverId) &&
                (it.state == "running" || it.state == "failed")
        }

    /** A step that needs the operator: the move parks as waiting with this text. */
    class NeedsYou(val text: String) : Exception(text)

    /**
     * Runs one step per pass and rereads the move each time; returns when paused, when no step is
     * left, or when a step parks.
     */
    internal suspend fun processRun(id: String, hold: KeepAlive.Hold) {
        while (true) {
            var move = get(id) ?: return
            // Pause is checked on every pass, so it takes effect between steps, never inside one.
            if (save(id)?.paused == true) return
            val ctx = ctx(move)
            // The first step that applies and is not already done.
            val step = process.steps.firstOrNull { it.applies(ctx) && it.detect(ctx) !is StepStatus.Done }
                ?: return
            val mode = modeOf(move, step)
            if (mode == StepMode.AUTO) {
                // Key example: move "m1", step "copy" gives "m1:copy".
                if (step.asksFirst && "$id:${step.id}" !in okSteps) {
                    record(move, step.id, "waiting", "Needs your OK")
                    return
                }
                // One erase OK covers every erasing step of this move.
                if (step.erases && id !in eraseOk) {
                    val machine = server(move.bId)?.name ?: "the machine"
                    record(move, step.id, "waiting", "Needs your OK to erase $machine")
                    return
                }
                // An observed step whose outcome is already there is marked done without running it.
                if (step.observes) {
                    // A failing check counts as "not done yet", so the step runs below.
                    val outcome = try { step.check(move) } catch (e: CancellationException) { throw e } catch (e: Exception) { Verified(false) }
                    if (outcome.ok) {
                        val moved = step.markDone(move)
                        val rebound = step.endsStage?.let { bump(moved, it) } ?: moved
                        record(rebound, step.id, "done", step.resultLine(rebound))
                        continue
                    }
                }
            } else {
                // Non-automatic steps are only checked: done when the check agrees, else parked.
                record(move, step.id, "running")
                val outcome = step.check(move)
                if (outcome.ok) {
                    move = step.markDone(move)
                    record(move, step.id, "done", step.resultLine(move))
                    continue
                }
                val status = if (mode == StepMode.MANUAL) "byhand" else "waiting"
                val message = outcome.message.ifBlank {
                    if (mode == StepMode.MANUAL) "Waiting for you" else "Not done yet"
                }
                record(move, step.id, status, message)
                return
            }
            // A destructive step that was left waiting runs again only with the operator's OK.
            val lastStatus = save(id)?.steps?.get(step.id)?.status
            val wasParked = lastStatus == "waiting" || lastStatus == "byhand"
            // The saved status must be read before the "running" record below overwrites it, or a
            // parked step would look freshly started.
            if (step.destructive && wasParked && okFor != step.id) {
                record(move, step.id, "waiting", "Needs your OK to run")
                return
            }
            // Cleared before the run so one OK allows exactly one rerun of one step.
            okFor = null
            val doing = step.doing
            if (doing != null) {
                hold.update(doing)
                say(move, doing)
            }
            record(move, step.id, "running")
            try {
                move = step.run(move)
                move = step.endsStage?.let { bump(move, it) } ?: move
                record(move, step.id, "done", step.resultLine(move))
            } catch (e: NeedsYou) {
                // Not a failure: the move waits for the operator.
                record(move, step.id, "waiting", e.text)
                return
            } catch (e: Stop) {
                record(move, step.id, "failed", e.text)
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a generic line is recorded for the operator; the original exception still
                // propagates.
                record(move, step.id, "failed", "Something went wrong.")
                throw e
            }
        }
    }

    // Sets the disk plan, unless the encryption is already done
    fun setDiskPlan(id: String, plan: String) {
        val m = get(id) ?: return
        if (m.encDone) return
        put(m.copy(diskPlan = plan))
    }

    // Sets how a step runs; AUTO clears the override
    fun setStepMode(id: String, stepId: String, mode: StepMode) {
        val m = get(id) ?: return
        val ctx = ctx(m)
        ctx.setMode(stepId, if (mode == StepMode.AUTO) null else mode)
    }

    // The person has typed the rescue password; it is wiped once used or refused
    fun submitRescuePassword(id: String, pw: CharArray) {
        val m = get(id)
        if (m == null) {
            // The password is wiped on every path, including refusals, so the caller's array is
            // blank afterwards.
            pw.fill('\u0000')
            return
        }
        if (running) {
            pw.fill('\u0000')
            return
        }
        // Set before launching, so a second submit during the check is refused rather than run
        // twice.
        running = true
        rescuePwError.remove(id)
        c.scope.launch {
            var ok = false
            try {
                ok = prep.rescueWithPassword(m, pw)
                if (ok) {
                    // Re-reads the move so changes made during the check are kept; falls back to
                    // the old copy if it was removed.
                    val now = put((get(id) ?: m).copy(rescueDone = true))
                    record(now, "rescue", "done", "The rescue system answers")
                } else {
                    rescuePwError[id] = "The rescue password was not accepted. Use the newest one in the email."
                }
            } catch (e: Stop) {
                rescuePwError[id] = e.text
            } catch (e: CancellationException) {
                // Cancellation is passed on so the coroutine stops instead of showing an error.
                throw e
            } catch (e: Exception) {
                rescuePwError[id] = "Something went wrong (${e::class.simpleName})."
            } finally {
                pw.fill('\u0000')
                running = false
            }
            // Once the rescue answers, the run carries on
            if (ok) continueRun(id)
        }
    }

    // Clears the drives to be erased again and continues the run as confirmed
    fun eraseAgain(id: String) {
        if (get(id) == null) return
        eraseAgainOk.add(id)
        // Also clears the erasing steps, so the confirmed run does not stop to ask again.
        eraseOk.add(id)
        continueRun(id, true)
    }

    // The encryption is left to the person: the step turns manual
    fun finishByHand(id: String) {
        val m = get(id) ?: return
        setStepMode(id, "encrypt", StepMode.MANUAL)
        record(m, "encrypt", "byhand", "Run the command yourself, then check")
    }

    // Shows the unlock card of the target server on the home screen
    fun openUnlockCard(id: String) {
        val m = get(id) ?: return
        val s = server(m.bId) ?: return
        c.screen = Screen.Home
        c.select(s.id)
        c.openUnlock(s)
    }

    // Polls until the typed unlock is seen, then marks the move unlocked and continues
    // the run; gives up after 30 minutes
    internal fun watchTypedUnlock(id: String) {
        // add returns false if this move is already watched, so only one watcher runs per move.
        if (!typedWatch.add(id)) return
        c.scope.launch {
            try {
                var waited = 0L
                while (waited <= 30 * 60 * 1000L) {
                    val m = get(id) ?: break
                    // Stops once the move leaves running or failed, for example when it is done.
                    if (m.state != "running" && m.state != "failed") break
                    val r = prep.unlockCheck(m)
                    if (r.ok) {
                        val now = put(m.copy(unlockDone = true))
                        record(now, "unlock", "done", "Unlocked")
                        continueRun(id)
                        break
                    }
                    // Waits pollMs, at most 2000 ms and at least 1 ms; with pollMs 5000 it checks
                    // every 2000 ms, up to 901 times.
                    delay(minOf(pollMs, 2000L).coerceAtLeast(1L))
                    // Counts only the sleeps, so the time taken by each check adds to the 30
                    // minutes.
                    waited += minOf(pollMs, 2000L).coerceAtLeast(1L)
                }
            } finally {
                // Cleared even on cancellation, so a later call can start a fresh watch.
                typedWatch.remove(id)
            }
        }
    }

    // Marks the move's saved process as paused
    fun pause(id: String) {
        val m = get(id) ?: return
        // With no saved process yet, a new one is created so the pause is kept.
        val sv = save(id) ?: ProcessSave(id, "MOVE", m.aId)
        putSave(sv.copy(paused = true))
    }

    fun continueRun(id: String, confirmed: Boolean = false) {
        val m = get(id) ?: return
        // Refused while another run is going or once the move is done or back.
        if (running || m.state == "done" || m.state == "back") return
        val sv = save(id)
        if (sv != null) putSave(sv.copy(paused = false))
        // The first step that applies and is not done yet; confirming clears it to run
        val pending = process.steps.firstOrNull { s -> s.applies(ctx(m)) && s.detect(ctx(m)) !is StepStatus.Done }
        if (pending != null && confirmed) {
            okFor = pending.id
            if (pending.erases) eraseOk.add(id)
            okSteps.add("$id:${pending.id}")
        }
        launchRun(id)
    }

    // Whether the step must wait for the person's okay before it runs
    internal fun needsOk(m: ServerMove, step: MoveStep): Boolean {
        /**
         * A step waits if it asks first and is not cleared for this move, or erases without
         * eraseOk, unless its mode is not AUTO.
         */
        if ((!step.asksFirst || okSteps.contains("${m.id}:${step.id}") || modeOf(m, step) != StepMode.AUTO) &&
            (!step.erases || eraseOk.contains(m.id) || modeOf(m, step) != StepMode.AUTO)
        ) {
            // A destructive step saved as waiting or byhand still waits in AUTO mode, even when
            // cleared.
            if (step.destructive) {
                val st = save(m.id)?.steps?.get(step.id)?.status
                if (st == "waiting" || st == "byhand") {
                    if (modeOf(m, step) == StepMode.AUTO) return true
                }
            }
            return false
        }
        return true
    }

    /**
     * Checks one step against the machine's current state and records the result.
     */
    fun checkNow(id: String, stepId: String) {
        val m = get(id) ?: return
        val step = process.step(stepId) ?: return
        /**
         * Only one job runs at a time. The flag is set before launching and cleared in finally,
         * whatever the outcome.
         */
        if (running) return
        running = true
        controller.scope.launch {
            try {
                if (step.observes) {
                    val sid = m.bId
                    val server = if (sid != null) server(sid) else null
                    // With no server id set, this is reported the same way as an unreachable
                    // machine.
                    if (server == null || !hostReady(server)) {
                        record(m, step.id, "failed", "The machine cannot be reached over SSH to check it.")
                    } else if (step.done(m)) {
                        record(m, step.id, "done", step.resultLine(m))
                    } else {
                        // Leave it failed, but say what is in the way instead of the raw program output.
                        val why = readiness(server).summary
                        record(m, step.id, "failed", if (why.isNotEmpty()) why
                            else "The server does not match what the move expects yet.")
                    }
                } else {
                    // Other steps are checked by running them.
                    step.run(m)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the job instead of the next handler
                // recording it as a failed check.
                throw e
            } catch (e: Stop) {
                record(m, step.id, "failed", e.text)
            } catch (e: Exception) {
                record(m, step.id, "failed", "Could not check this step.")
            } finally { running = false; stepNote = "" }
        }
    }

    /** Run this one step again, or ask the operator to confirm first when it is risky. */
    fun runAgain(id: String, stepId: String, confirmed: Boolean = false): Boolean {
        val m = get(id) ?: return false
        val step = process.step(stepId) ?: return false
        if (running) return false
        val done = step.done(m)
        if (step.erases && !confirmed && !(id in eraseOk)) {
            val s = server(m.bId); val what = s?.name ?: "the machine"
            message = "Confirm first: $what is erased and encrypted."
            return false
        }
        if (step.asksFirst && !confirmed && ("$id:${step.id}" !in okSteps)) {
            message = "Confirm first: ${step.title} removes something."
            return false
        }
        // A confirmation is remembered per move (erasing) and per move and step (removal), so
        // later reruns skip those two prompts. The one-way and destructive prompts below ask on
        // every call.
        if (confirmed && step.erases) eraseOk.add(id)
        if (confirmed) okSteps.add("$id:${step.id}")
        // A finished step runs again only when it is rerunnable or still reports unfinished work.
        if (done && !step.rerunnable && !step.unfinished(m)) {
            message = "${step.title} already happened and is not run twice."
            return false
        }
        if (step.oneWay && !confirmed) {
            message = "Confirm first: ${step.title} cannot be undone."
            return false
        }
        if (step.destructive && !confirmed) {
            message = "Confirm first: ${step.title} stops or removes something."
            return false
        }
        // A step that has not finished yet resumes the whole move from here, not just this step.
        if (!done) { continueRun(id, confirmed); return true }
        running = true
        controller.scope.launch {
            try {
                record(m, step.id, "running")
                val m1 = step.run(m)
                // Records the move returned by the step, since running it may change the move.
                record(m1, step.id, "done", step.resultLine(m1))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Stop) {
                record(m, step.id, "failed", e.text); message = e.text
            } catch (e: Exception) {
                message = "Something went wrong (${e::class.simpleName})."
            } finally { running = false; stepNote = "" }
        }
        return true
    }

    /** The old server may be stopped once the final stage of the move has started. */
    fun oldMayBeStopped(m: ServerMove): Boolean =
        m.finalStarted

    /** Run a failed move again. */
    fun tryAgain(id: String) {
        val m = get(id) ?: return
        // Only a move in the "failed" state is restarted.
        if (m.state == "failed" && !running) launchRun(id)
    }

    /** Move back to the old server. */
    fun moveBack(id: String) {
        val m = get(id) ?: return
        if (running) return
        running = true; message = ""
        controller.scope.launch {
            try { doBack(m) }
            catch (e: CancellationException) { throw e }
            catch (e: Stop) { message = e.text }
            catch (e: Exception) { message = "Something went wrong (${e::class.simpleName})." }
            finally { running = false; stepNote = "" }
        }
    }

    /**
     * Undo a move: the old server's apps are started again, its web addresses are put back and
     * its entries are handed back to it. A web address that cannot be put back is reported and
     * kept on the move to be put back later.
     */
    private suspend fun doBack(m0: ServerMove) {
        var m = m0
        val a = server(m.aId) ?: throw Stop(MoveStage.CHECK, "The old server is not in the app any more.")
        stepNote = "Starting the old server's apps"
        /**
         * The old server's apps must be running again before any DNS or ID is handed back; if this
         * fails, the move throws here and nothing else is undone.
         */
        val st = cmd(a, listOf("move", "back", "--json"), 600)
        if (!st.ok) throw Stop(MoveStage.CHECK, MoveCli.error(st.obj, "${a.name} could not start its apps again. Try again in a minute."))
        val b = server(m.bId)
        val failed = mutableListOf<String>()
        // Each record is put back the way it was: one with an old value gets it again, one that
        // had no old value is deleted.
        val leftWrong = mutableListOf<DnsBack>()
        m.dnsBack.groupBy { it.domain }.forEach { (domain, entries) ->
            val edits = entries.map { e ->
                if (e.before.isEmpty()) Edit(e.name, e.type, EditMode.DELETE, explicit = true)
                else Edit(e.name, e.type, EditMode.SET, 300, e.before, true)
            }
            // A domain whose DNS company is not connected is skipped whole, and all its records
            // stay on the move.
            if (!dns.canEdit(domain)) { failed += "$domain (its DNS company is not connected here)"; leftWrong += entries; return@forEach }
            val err = dns.write(domain, edits, "Move ${m.name} back to ${a.name}")
            if (err != null) { failed += "$domain ($err)"; leftWrong += entries }
        }
        if (b != null && m.entriesSwapped) {
            // WireGuard peers that point at the new server get the old server's endpoint back.
            if (m.newEndpoint.isNotBlank() || m.oldEndpoint.isNotBlank()) {
                val devices = controller.settings.vpnDevices.map { d ->
                    d.copy(peers = d.peers.map { p -> when {
                        // Only peers of the new server are changed, matched by the exact new
                        // endpoint or by its host alone.
                        p.serverId == b.id && p.endpoint != null && (p.endpoint == m.newEndpoint ||
                            NetworksHub.endpointHost(p.endpoint) == m.newHost) ->
                            // Without a recorded old endpoint, the old host keeps this peer's own port.
                            p.copy(endpoint = m.oldEndpoint.ifBlank { m.oldHost + ":" + p.endpoint.substringAfterLast(':') })
                        else -> p
                    } })
                }
                controller.updateSettings(controller.settings.copy(vpnDevices = devices))
            }
            // The entries are handed back to the old server.
            m = swapEntries(m.copy(entriesSwapped = false), a, b, "${m.name} (new)", m.sshMoved)
        }
        if (m.asideId.isNotBlank() && m.carriedId.isNotBlank()) {
            // The new server is given an ID of its own, and the old one gets back the ID it carried.
            if (b != null) {
                // A failure here is logged, and the move back still goes on.
                runCatching { cmd(b, listOf("move", "aside", "--json"), 120) }
                    .onFailure { controller.p.log("move back: ${b.name} could not be given an ID of its own: ${it.message}") }
            }
            // If the old server is gone, the index is -1; getOrNull then yields null and nothing
            // is written.
            val si = controller.servers.indexOfFirst { it.id == a.id }
            val pp = controller.servers.getOrNull(si)?.paired
            if (pp != null) {
                controller.servers[si] = controller.servers[si].copy(paired = pp.copy(
                    serverId = m.carriedId, formerIds = m.carriedFormer))
                controller.save()
            }
            // The stored copy is read again so newer saved fields are kept; clearing asideId stops
            // the ID swap from running twice.
            m = put((get(m.id) ?: m).copy(asideId = ""))
        }
        forgetPassword(m.id)
        val latest = get(m.id) ?: m
        val complete = failed.isEmpty()
        put(latest.copy(
            state = "back",
            failText = if (complete) "" else "Not put back: " + failed.joinToString("; "),
            dnsBack = leftWrong,
            dnsManual = (get(m.id) ?: m).dnsManual + failed.map { "Put back by hand: $it" }))
        val aNow = server(m.aId)
        aNow?.let { ao ->
            note(ao, "${m.name} is back on its old server",
                "The new server is still there: delete it when you like." +
                (if (failed.isEmpty()) "" else " These web addresses were NOT put back: ${failed.joinToString("; ")}."),
                true)
        }
        if (failed.isNotEmpty()) message =
            "${m.name} is back on its old server, but these web addresses still point at the new one: ${failed.joinToString("; ")}. Connect the DNS company and use Move back again, or change them by hand."
        controller.say(
            "${m.name} is back on its old server." +
            (if (failed.isEmpty()) " The new one is still there: delete it when you like." else " Not put back: ${failed.joinToString("; ")}."),
            failed.isNotEmpty()
        )
        // Leave the move screen for the old server.
        if (controller.screen is Screen.MoveServer) {
            controller.screen = Screen.Home
            controller.select(m.aId)
        }
    }

    /** Delete the old server. When it is already gone, only the record is dropped. */
    fun deleteOld(id: String, removeNow: Boolean) {
        val move = get(id) ?: return
        val server = server(oldIdOf(move)) ?: run {
            drop(id); return
        }
        c.scope.launch {
            val gone = cmd(server, if (removeNow) listOf("destroy-old", "--yes") else listOf("destroy-old"), 300)
            // The record stays when the link dropped or the CLI is missing, so the delete can be
            // tried again.
            if (!gone.dropped && !gone.noCli) drop(id)
        }
    }

    /** Leave a provision in progress. */
    fun cancel(id: String) {
        val move = get(id) ?: return
        if (running || move.finalStarted) return // the finish has begun, so it can no longer be left
        c.scope.launch {
            val created = server(move.bId)
            // With no new server there is nothing to leave, so only the record is dropped.
            if (created != null) {
                val left = cmd(created, listOf("provision-cancel"), 240)
                if (!left.ok) {
                    c.notices.tell(
                        "The provisioner would not leave the move",
                        "It may be waiting on the cloud, so it is left to settle rather than killed. Nothing old has been touched.",
                    )
                    return@launch
                }
            }
            drop(id)
        }
    }

    /** Remove the new server and forget the move. */
    fun deleteNew(id: String) {
        val move = get(id) ?: return
        server(move.bId)?.let { c.remove(it) }
        drop(id)
    }

    fun remindDue() {
        val now = c.p.now().toLong()
        // A keptUntil of 0 falls outside 1..now, so a move with no date is never reminded.
        moves.forEach { m ->
            if (m.state == "done" && !m.reminded && m.keptUntil in 1..now) {
                // The move is marked reminded before the notice goes out, so each move is told
                // about once.
                put(m.copy(reminded = true))
                c.notices.tell(
                    "The old ${m.name} can go now",
                    "It has been kept for $keepDays days. Delete it when you are sure everything works.",
                )
            }
        }
    }

    // ---------------------------------------------------------------- plumbing

    /** The host, or the route when the host is blank. */
    internal fun hostOf(s: Server): String = s.host.ifBlank { null } ?: s.route

    /** The address when it is a dotted IPv4, else null. */
    private fun ipv4(s: String?): String? = s?.takeIf { it.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) }

    /** An IPv4 address for the server, else its host name when that looks valid. */
    private fun addressFor(b: Server): String? =
        ipv4(c.dnsWanted.ipOf(b)) ?: b.host.takeIf { it.matches(Regex("""[A-Za-z0-9.-]{3,253}""")) }

    /** Whether [s] answers over SSH now: a login that runs `true` and exits 0 in time. */
    /** What stands in the way of the moved apps on [s], one line; blank when nothing is known. */
    private suspend fun readiness(s: Server) = Readiness(controller.hostCheck.checkForMove(s, check?.appNames.orEmpty())
        .problems.joinToString("; ") { it.app + ": " + it.reasons.joinToString(", ") })

    private class Readiness(val summary: String)

    private suspend fun hostReady(s: Server): Boolean = withContext(c.p.io) {
        val target = login(s)
        val r = withLogin(target) { w -> c.ssh.run(SshCall(SshTo.OfServer(target), w, "true", timeoutMs = 20_000)) }
        r.exit == 0 && !r.timedOut
    }

    /** Log in as root when root is known to work and the server's user is someone else. */
    private fun login(s: Server): Server =
        if (s.sshUser == "root" || c.caps.rootOk[s.id] != true) s else c.caps.rootTarget(s)

    /** When a stored key is refused, note it and retry once on the plain login. */
    private fun withLogin(t: Server, call: (SshWho) -> RunResult): RunResult {
        val who = c.bank.who(t)
        val result = call(who)
        // The fallback runs only after a stored key was refused, and at most once; a refusal on
        // the plain login is returned as it is.
        if (who != SshWho.Login && Ssh.classify(result.exit, result.err, result.timedOut) == SshOutcome.AUTH) {
            c.enroll.noteKeysRefused(t)
            return call(SshWho.Login)
        }
        return result
    }

    /** Runs a plain script on the server and gives back its output. */
    internal suspend fun read(s: Server, line: String, timeout: Int): String = withContext(c.p.io) {
        // This may switch the login to root, and later calls then use that target.
        val target = login(s)
        withLogin(target) { w ->
            c.ssh.run(SshCall(SshTo.OfServer(target), w, "sh -s", MoveCli.plain(line), (timeout + 15) * 1000))
        }.out
    }

    /**
     * The SSH limit is 15 seconds longer than the CLI's timeout, so 300 gives 315000 ms.
     */
    internal suspend fun cmd(s: Server, args: List<String>, timeoutSec: Int, input: String? = null): Out {
        val t = login(s)
        val text = MoveCli.script(args, timeoutSec, input)
        // The script goes on stdin to `sh -s`; when it carries an input, it is sent as a secret.
        return out(withContext(c.p.io) { withLogin(t) { w ->
            if (input != null) c.ssh.runSecret(SshCall(SshTo.OfServer(t), w, "sh -s", null, (timeoutSec + 15) * 1000), text.toCharArray())
            else c.ssh.run(SshCall(SshTo.OfServer(t), w, "sh -s", text, (timeoutSec + 15) * 1000))
        } })
    }

    private fun out(result: RunResult): Out {
        val obj = MoveCli.result(result.out)
        // Event lines are skipped; with no other JSON line, this is the empty string.
        val line = result.out.lineSequence().map { it.trim() }
            .lastOrNull { it.startsWith("{") && !it.contains("\"event\"") } ?: ""
        // OpenSSH exits 255 on its own connection errors, so that code, like a timeout, counts as
        // a dropped link rather than a CLI answer.
        val dropped = result.exit == 255 || result.timedOut
        val noCli = result.out.contains("lp-no-cli")
        return Out(result, obj, line, dropped, noCli)
    }

    /** A DNS record with its wanted and current values. */
    private class Rec(
        val domain: String,
        val name: String,
        val type: String,
        val value: String?,
        val current: List<String>,
        val state: String,
        val values: List<String>? = null,
    )

    /**
     * Runs a long CLI command over SSH, following its progress as it streams in.
     * Without a JSON answer, waits for the child to go idle and reports success
     * if it reached one of [wantPhases].
     */
    private suspend fun long(server: Server, args: List<String>, pw: String, m: ServerMove, wantPhases: Set<String>): Out {
        val login = login(server)
        // The child is given 21600 seconds (six hours). The SSH call below allows 60 seconds more,
        // in ms: (21600 + 60) * 1000 = 21,660,000, so the child's own limit is reached first.
        val script = MoveCli.script(args, 21600, pw)
        val tail = StringBuilder()
        // Reset for each run, so the bar counts only this run's apps.
        doneApps = 0
        // An "apply" run reports app counts in the byte fields; follow reads them that way.
        restoring = args.getOrNull(1) == "apply"
        val result = withContext(c.p.io) {
            withLogin(login) {
                c.ssh.runSecret(
                    SshCall(SshTo.OfServer(login), it, "sh -s", null, (21600 + 60) * 1000),
                    script.toCharArray()
                ) { chunk ->
                    tail.append(chunk); follow(m, chunk)
                }
            }
        }
        // If the final output is blank, the streamed text stands in, so the JSON answer can still
        // be found.
        val out = out(RunResult(result.exit, if (result.out.isNotBlank()) result.out else tail.toString(), result.err, result.timedOut))
        // Nothing streamed live, so the progress held in the final output is replayed once.
        if (tail.isEmpty()) for (p in MoveCli.objects(out.run!!.out).mapNotNull(MoveCli::progress)) follow(m, p)
        // A JSON answer is final. Without one, the child's own state decides the result.
        if (out.obj != null) return out
        val status = waitIdle(server)
        // Reaching a wanted phase counts as success, reported as kind "resumed".
        return if (status != null && status.phase in wantPhases) Out(out.run, buildJsonObject {
            put("ok", JsonPrimitive(true)); put("kind", JsonPrimitive("resumed"))
        }, "", false, false) else out
    }

    /** Feed a live run's progress in. */
    private fun follow(m: ServerMove, chunk: String) {
        for (p in MoveCli.objects(chunk).mapNotNull(MoveCli::progress)) follow(m, p)
    }

    private fun follow(m: ServerMove, p: MoveCli.Progress) {
        progress = p
        if (p.message.isNotBlank()) stepNote = p.message
        // A finished app moves the bar.
        if (p.step == "app-done") {
            doneApps += 1
            val now = get(m.id) ?: m
            // During apply, bytesDone and bytesTotal hold app counts.
            if (restoring) put(now.copy(appsDone = p.bytesDone.toInt(), appsTotal = p.bytesTotal.toInt().takeIf { it > 0 } ?: now.appsTotal))
            else put(now.copy(
                appsDone = doneApps,
                appsTotal = now.appsTotal.takeIf { it > 0 } ?: check?.apps ?: 0,
                bytesDone = p.bytesDone,
                bytesTotal = p.bytesTotal.takeIf { it > 0 } ?: now.bytesTotal))
        }
    }

    internal suspend fun status(server: Server?): Status? {
        val out = cmd(server ?: return null, listOf("move", "status", "--json"), 60)
        val obj = out.obj ?: return null
        /**
         * A not-ok answer is treated like no answer.
         */
        if (!out.ok) return null
        return Status(MoveCli.str(obj, "phase"), MoveCli.bool(obj, "running"), MoveCli.strings(obj, "can"))
    }

    /** Poll the child's status until it is idle or the wait runs out. */
    internal suspend fun waitIdle(server: Server?): Status? {
        var last: Status? = null
        var waited = 0L
        while (true) {
            last = status(server)
            // This reads as (idle) || (timed out), so the result may be null or still running.
            if (last != null && !last.running || waited > waitMs) return last
            delay(pollMs)
            // Adds at least 1, so the loop ends even when pollMs is zero.
            waited += pollMs.coerceAtLeast(1)
        }
    }

    // --- Helpers

    /** Free space wanted for [need] bytes: twice as much plus 256 MiB. */
    fun room(need: Long) = need * 2 + 256L * 1024 * 1024

    // --- Direct state setters

    /** Set the panel's state directly. */
    internal fun showState(a: Server, check: MoveCheck?, target: MoveTarget?, companies: List<MoveCompany> = emptyList(), need: Long? = null) {
        source = a; this.check = check; this.target = target; this.companies = companies; needBytes = need
    }

    internal fun showRows(list: List<MoveRow>) { rows.clear(); rows.addAll(list) }
    internal fun showProgress(p: MoveCli.Progress) { progress = p }
}
