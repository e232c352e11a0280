package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.model.DomainPlan
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.ui.AppVisibility

/**
 * The plain-English plan for every domain. [choose] records how it will go, and the steps tick
 * over from checks.
 *
 * For a self-hosted domain this runs the live record check and reads completion from it. For a
 * DNS-hosted domain it drives the managed steps and reads completion from them.
 */

class DomainPlans(internal val c: Controller, private val hub: DomainsHub) {

    /** Self-hosted live-check rows per domain. */
    val selfRows = mutableStateMapOf<String, List<SelfRow>>()

    /** When the self-hosted check last ran. */
    val checkedAt = mutableStateMapOf<String, Long>()

    /** The server chosen for each domain, by id. */
    private val serverHint = HashMap<String, String>()

    /** One keep-checking loop per domain. */
    private val jobs = HashMap<String, Job>()

    /** Poll interval. */
    var everyMs = 60_000L

    // ---------------- Simple questions with safe fallbacks ----------------

    val hostId: String? get() = ProviderCatalogue.managed?.id

    fun hostName(): String = ProviderCatalogue.managed?.name ?: "the DNS company"

    fun get(d: String): DomainPlan? = c.settings.domainPlans.firstOrNull { it.domain == d }

    fun recordsDone(d: String): Boolean = get(d)?.done?.contains("records") == true

    private fun put(p: DomainPlan) {
        // The plan replaces any existing one for the domain and moves to the end of the list.
        c.updateSettings(
            c.settings.copy(domainPlans = c.settings.domainPlans.filterNot { it.domain == p.domain } + p)
        )
    }

    // ---------------- Record the choice ----------------

    fun choose(d: String, mode: String, server: Server? = null) {
        // Without a server argument, any earlier hint is kept.
        if (server != null) serverHint[d] = server.id
        val cur = get(d)
        // Choosing the same mode keeps the done steps and only clears later. A different mode
        // replaces the plan, which drops its progress.
        if (cur?.mode == mode) {
            if (cur.later) put(cur.copy(later = false))
        } else {
            put(DomainPlan(domain = d, mode = mode))
        }
        keepChecking(d)
    }

    /** Drop the plan and stop checking the domain. */
    fun clear(d: String) {
        if (get(d) != null) {
            c.updateSettings(c.settings.copy(domainPlans = c.settings.domainPlans.filterNot { it.domain == d }))
        }
        jobs.remove(d)?.cancel()
        selfRows.remove(d)
    }

    /** Record one completed step by id. */
    fun mark(d: String, id: String) {
        val cur = get(d) ?: return
        // Does nothing without a plan, and ignores a step that is already marked.
        if (id !in cur.done) put(cur.copy(done = cur.done + id))
    }

    fun later(d: String) {
        val cur = get(d) ?: return
        if (!cur.later) put(cur.copy(later = true))
        keepChecking(d)
    }

    /** The domains not yet finished. */
    fun open(): List<DomainPlan> = c.settings.domainPlans.filter { !complete(it.domain) }

    // ---------------- Facts the screen shows ----------------

    fun serverOf(d: String): Server? {
        val hint = serverHint[d]
        // If the hinted server is gone, this falls back to the hub's first server for the domain.
        if (hint != null) c.servers.firstOrNull { it.id == hint }?.let { return it }
        return hub.serversOf(d).firstOrNull()
    }

    fun ipOf(d: String): String? = serverOf(d)?.let { c.dnsWanted.ipOf(it) }

    /** Is the managed DNS company among the connected hosts? */
    fun connected(): Boolean {
        val id = hostId ?: return false
        return hub.hostIds().map { ProviderCatalogue.baseId(it) }.contains(id)
    }

    /** Does their zone exist in the company (per engine truth)? */
    fun zoneExists(d: String): Boolean {
        val id = hostId ?: return false
        val inv = hub.inventory[id] ?: emptyList()
        return inv.any { it.name == d }
    }

    /**
     * Is this managed domain past the registrar switch (move done, or the live check reaches the
     * company with the zone and records in place)?
     */
    private fun switched(d: String): Boolean =
        hub.moves[d]?.phase == MovePhase.DONE ||
            hub.live[d]?.let { live ->
                live.reached && live.company == hostName() && zoneExists(d) && recordsDone(d)
            } == true

    // ---------------- Managed checklist: five steps that tick from real state ----------------

    /** The five managed steps with their state, ticked from engine facts or confirmations. */
    fun managedSteps(d: String): List<PlanStep> {
        val move = hub.moves[d]
        val cur = get(d)
        val acctDone = connected()
        // The token step needs both a connected host and the zone present in its inventory.
        val tokenDone = connected() && zoneExists(d)
        val recordsDone = cur?.done?.contains("records") == true
        // The registrar step also ticks once the switch is seen, so the owner's confirmation is
        // not required.
        val registrarDone = cur?.done?.contains("ns") == true
            || move?.registrarDone == true
            || switched(d)
        val waitingDone = switched(d)

        val done = listOf(acctDone, tokenDone, recordsDone, registrarDone, waitingDone)
        val labels = listOf(
            "Make a free account",
            "Paste the token",
            "Confirm the records",
            "Set the name servers at your registrar",
            "Wait for your registrar",
        )
        val keys = listOf("account", "token", "records", "nameservers", "waiting")
        // When every step is done this is -1, so no step is ACTIVE. A done step after the active
        // one still shows DONE, because steps can finish out of order.
        val activeIdx = done.indexOf(false)
        return keys.mapIndexed { i, key ->
            val state = when {
                done[i] -> PlanState.DONE
                i == activeIdx -> PlanState.ACTIVE
                else -> PlanState.TODO
            }
            // The caption shows only on the waiting step, while it is not done and after the move
            // has been checked at least once.
            PlanStep(
                id = key,
                title = labels[i],
                state = state,
                note = if (key == "waiting" && move != null && move.checkedAt > 0L && !done[i])
                    "Last checked " + UtcStamp.stamp(move.checkedAt).takeLast(5) else ""
            )
        }
    }

    // ---------------- Self-hosted: the minimal records + live check ----------------

    /**
     * The records to check for a self-hosted domain: the apex and a wildcard pointed at the
     * server, plus the required mail records when the domain has mail.
     */
    fun selfEdits(d: String, ip: String): List<Edit> {
        val out = mutableListOf(
            Edit("@", "A", EditMode.ADD, 3600, listOf(ip), why = "$d goes to your server"),
            Edit("*", "A", EditMode.ADD, 3600, listOf(ip), why = "Every app name under $d goes to your server"),
        )
        if (hub.managed(d)?.mail == true) {
            Templates.mail(MailSpec(domain = d, mailHost = "mail.$d", ipv4 = ip)).edits
                .filter { !it.optional && it.type != "CAA" && !(it.name == "@" && it.type == "A") }
                .forEach { out.add(it) }
        }
        // Keeps the first of each name, type and values, so the apex and wildcard rows above, with
        // their own notes, win over any matching template rows.
        return out.distinctBy { it.name + "|" + it.type + "|" + it.values }
    }

    /** Run the personal live check for a self-hosted domain. Off the main thread. */
    suspend fun checkSelf(d: String, ip: String) {
        val edits = selfEdits(d, ip)
        val rows = withContext(c.p.io) {
            val full = MailCheck.run(edits = edits, domain = d, mailHost = "", serverIp = null, lookup = c.worldDns)
            // Rows are paired with check results by position. If the result list is shorter, the
            // remaining rows stay UNKNOWN with nothing found.
            edits.mapIndexed { i, e ->
                val chk = full.getOrNull(i)
                SelfRow(
                    edit = e,
                    state = chk?.state ?: CheckState.UNKNOWN,
                    found = chk?.found ?: "",
                )
            }
        }
        selfRows[d] = rows
        checkedAt[d] = c.p.now()
    }

    // ---------------- Completion: engine facts and live checks ----------------

    /** Is this domain's plan complete right now? Facts only; no flags. */
    fun complete(d: String): Boolean {
        // A domain without a plan counts as complete, so open() never lists it.
        val p = get(d) ?: return true
        if (p.mode == "managed") return managedSteps(d).all { it.state == PlanState.DONE }
        val rows = selfRows[d].orEmpty()
        // An empty row list counts as not complete. A self-hosted domain is never complete before
        // its first check, or while it has no server address.
        return rows.isNotEmpty() && rows.all { it.ok }
    }

    /** A self-hosted domain with no server address can continue at once; otherwise only once complete. */
    fun canContinue(d: String): Boolean {
        val p = get(d) ?: return false
        // With no address, selfTick never checks, so the plan could never complete. This lets the
        // owner go on anyway.
        if (p.mode == "self" && ipOf(d) == null) return true
        return complete(d)
    }

    // ---------------- Keep checking ----------------

    fun keepChecking(d: String) {
        val running = jobs[d]
        // Only one loop runs per domain. A loop that ended after completing is replaced, which is
        // how choose and later restart checking.
        if (running != null && running.isActive) return
        jobs[d] = c.scope.launch {
            while (true) {
                // The loop ends once the plan is cleared.
                val p = get(d) ?: break
                // While the app is hidden, only wait.
                if (!AppVisibility.visible) {
                    // While hidden the loop keeps running but makes no checks, so it can never
                    // reach completion or end here.
                    delay(everyMs)
                    continue
                }
                // A failed tick is swallowed so the loop keeps polling instead of dying.
                runCatching { if (p.mode == "managed") managedTick(d) else selfTick(d) }
                if (complete(d)) break
                delay(everyMs)
            }
        }
    }

    /** Start checking every plan. */
    fun resumeAll() {
        c.settings.domainPlans.forEach { keepChecking(it.domain) }
    }

    /**
     * Drive one managed tick. The engine does the work: load the inventory, create the zone,
     * or start the records review or the wait.
     */
    private suspend fun managedTick(d: String) {
        val id = hostId ?: return

        if (!connected()) return

        // Load the inventory first; skip while the engine is busy with this domain.
        if (hub.inventory[id] == null) { hub.refresh(true); return }
        if (hub.planBusy(d)) return
        val move = hub.moves[d]

        // No zone yet? Create it, unless a move is already under way.
        if (!zoneExists(d)) {
            // A new zone is created only when no move exists or the last one failed, so a running
            // move is never interrupted.
            if (move == null || move.phase == MovePhase.FAILED) {
                hub.createManagedZone(d, id)
            }
            return
        }

        // Zone exists. Records confirmed? Then wait for the switch, else review them.
        if (move == null) {
            // Once a move exists and the zone is there, the tick does nothing more.
            if (recordsDone(d)) hub.resumeWait(d, id)
            else hub.reviewRecords(d, id)
            return
        }
    }

    /** Drive one self-hosted tick. */
    private suspend fun selfTick(d: String) {
        val ip = ipOf(d) ?: return
        checkSelf(d, ip)
    }

    // ---------------- Record application: the after-records hook ----------------

    /**
     * For a managed domain with a server, the hook that applies the server's wanted records
     * once the records are confirmed.
     */
    fun afterRecords(d: String): (suspend () -> Unit)? {
        val p = get(d) ?: return null
        if (p.mode != "managed") return null
        val server = serverOf(d) ?: return null
        // The hook uses the server resolved at this call, not one found when it runs.
        return { c.dnsWanted.apply(server) }
    }

    /**
     * The owner confirmed the name servers were set: mark it on the plan and, if a move is
     * under way, watch it.
     */
    fun nameserversSet(d: String) {
        mark(d, "ns")
        if (hub.moves[d] != null) hub.watchMove(d)
    }
}
