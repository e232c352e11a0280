package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.MovePick
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.Plan

class ServerMoveHub(private val controller: Controller) {

    private var job: Job? = null
    private var autoResume: Boolean = false
    private val eraseOk = HashSet<String>()
    private val free = SnapshotStateMap<String, Long>()
    private val occupied = SnapshotStateMap<String, Int>()
    private val rows = SnapshotStateList<MoveRow>()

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

    fun pick(co: MoveCompany, p: Plan) {
        // A plan with no places cannot be picked, and the call does nothing. Otherwise the first
        // place is used.
        val pl = p.places.firstOrNull() ?: return
        message = ""
        target = MoveTarget.New(MovePick(
            provider = co.id,
            planCode = p.code,
            planName = p.name,
            place = pl.code,
            placeName = pl.city,
            cpu = p.cpu,
            ramGb = p.ramGb,
            diskGb = p.diskGb,
            monthly = if (co.listPrice) p.monthly else p.monthlyWithVat,
            currency = co.currency,
        ))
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
            sourceId = s.id,
            targetId = targetId ?: (t as? MoveTarget.Existing)?.serverId,
            sourceName = s.name,
            t is MoveTarget.New,
            newPick = (t as? MoveTarget.New)?.pick,
            createdAt = controller.p.now(),
            pathCopy = hostOf(s),
            apps = check?.apps ?: 0,
            bytesTotal = needBytes ?: 0L,
            permitted = t !is MoveTarget.New && rentedTo == null,
            rentServer = rentedTo != null,
            rentHost = rentedTo?.hostId.orEmpty(),
            rentRemoteId = rentedTo?.remoteId.orEmpty(),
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

    /** The move's password, kept in memory once read. */
    private var pwMem: String? = null

    private fun password(id: String): String? {
        // The cache holds a single value, and once it is set it is returned for any id without
        // reading the secret store again.
        pwMem?.let { return it }
        val v = controller.p.secrets.get(secretId(id))
        pwMem = v
        return v
    }
}
