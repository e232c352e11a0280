package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.ResizeOrder
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.ResizeChoices
import org.zalvotix.admin.provider.ResizeOption
import org.zalvotix.admin.provider.ResizeQuote

/**
 * Changing a server's size. Puts up its own job note while a change runs.
 */
class ResizeHub(private val c: Controller, private val h: OvhHub) {

    private val provider: HostingProvider get() = h.provider

    private fun subsidiary(): String = OvhCatalogue.subsidiaryFor(c.p.locale)

    /**
     * The server this state belongs to. A card renders the change only when its
     * id matches, so the state never spills onto another row.
     */
    var serverId by mutableStateOf<String?>(null)
        private set
    var phase by mutableStateOf(ResizePhase.LOADING)
        private set
    var sheetOpen by mutableStateOf(false)
        private set
    var choices by mutableStateOf<ResizeChoices?>(null)
        private set
    var quote by mutableStateOf<ResizeQuote?>(null)
        private set
    var target by mutableStateOf<ResizeOption?>(null)
        private set
    var step by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** The order has been sent to OVH. */
    var ordered by mutableStateOf(false)
        private set
    /**
     * The outcome of an order is not known. Kept until [recheck] sees the new size
     * or the record is cleared by hand through [clearPending].
     */
    var unsure by mutableStateOf(false)
        private set

    /** How often a change in progress is looked at, and how long before giving up. */
    var pollMs = 10_000L
    /**
     * Defaults: a look every 10 s, giving up after 40 minutes. Both are handed to resizeWait as
     * they stand when the order is placed.
     */
    var waitMs = 40 * 60_000L

    /** The size change recorded as unfinished on this server, kept in the settings. */
    private fun pendingOf(s: Server): ResizeOrder? =
        c.settings.resizeOrders.firstOrNull { it.serverId == s.id }

    private fun setPending(o: ResizeOrder) {
        val cur = c.settings
        // Drops any earlier record for the same server before appending, so each server has at
        // most one record. Writing "placed" over "pending" replaces it instead of adding a second.
        c.updateSettings(cur.copy(resizeOrders = cur.resizeOrders.filter { it.serverId != o.serverId } + o))
    }

    private fun clearPendingFor(id: String) {
        val cur = c.settings
        c.updateSettings(cur.copy(resizeOrders = cur.resizeOrders.filterNot { it.serverId == id }))
    }

    /** Whether a change on this server is recorded as unfinished, so the card can say so. */
    fun hasPending(s: Server): Boolean = pendingOf(s) != null

    fun mine(s: Server): Boolean = serverId == s.id

    fun canResize(s: Server): Boolean = h.canAct(s) && provider.canResize
    fun rightsOk(): Boolean = h.info?.let { OvhRights.canResize(it.rules) } == true

    val working: Boolean
        get() = phase == ResizePhase.ORDERING || phase == ResizePhase.WORKING

    /** Begin a size change. */
    fun open(s: Server) {
        if (!canResize(s)) return
        // Missing rights send the user to relink before any state is set, so no sheet opens.
        if (!rightsOk()) {
            relink()
            return
        }
        // A repeat open while this server's change runs must not reset the state under the running
        // order.
        if (mine(s) && working) return
        // A change is already recorded on this server. Report the state rather than
        // starting a second one, so it is clear why nothing happens.
        pendingOf(s)?.let { o ->
            serverId = s.id; sheetOpen = true; choices = null; quote = null
            target = null; ordered = false; unsure = true; step = ""
            error = "A size change to ${o.target} was started on this server and OVH never said " +
                "whether it went through. Check your OVH orders first. Another one is not placed " +
                "until you have looked."
            phase = ResizePhase.FAILED
            return
        }
        serverId = s.id; sheetOpen = true; phase = ResizePhase.LOADING
        choices = null; quote = null; target = null; error = null; ordered = false
        unsure = false; step = ""
        load(s)
    }

    /** Ask for OVH to be linked again with the rights a resize needs. */
    private fun relink() {
        h.relinking = true
        h.message = ""
        c.go(Screen.ConnectOvh)
    }

    /** List the sizes the server can change to. */
    private fun load(s: Server) {
        val svc = s.provider.serviceName ?: return
        c.scope.launch {
            try {
                val r = withContext(c.p.io) { provider.resizeChoices(svc, subsidiary()) }
                // A pick could have been made meanwhile; do not change under it.
                if (serverId == s.id && phase == ResizePhase.LOADING) {
                    choices = r; phase = ResizePhase.PICK
                }
            } catch (e: HostFailure) {
                if (serverId != s.id) return@launch
                // 403 means the linked rights are missing. The sheet state is cleared before
                // relinking so no card keeps showing it.
                if (e.code == 403) {
                    // Missing rights: leave the sheet and ask for OVH to be linked again.
                    sheetOpen = false; serverId = null; relink(); return@launch
                }
                // Codes of zero or below are shown as "no answer".
                fail("OVH would not list the sizes (${e.code.takeIf { it > 0 } ?: "no answer"}).")
            } catch (e: Exception) {
                if (serverId == s.id) fail("Couldn't reach OVH.")
            }
        }
    }

    private fun fail(text: String) {
        error = text
        phase = ResizePhase.FAILED
    }

    /** Price the chosen size before it can be ordered. */
    fun pick(s: Server, o: ResizeOption) {
        if (!mine(s) || phase != ResizePhase.PICK || o.current) return
        val svc = s.provider.serviceName ?: return
        target = o; phase = ResizePhase.PRICING; error = null
        c.scope.launch {
            try {
                val q = withContext(c.p.io) { provider.resizeQuote(svc, o, choices?.current) }
                // Applies the quote only if nothing moved on meanwhile. back() clears target, and
                // another pick replaces it, so the identity check drops a late answer for an old
                // choice.
                if (phase == ResizePhase.PRICING && target === o) { quote = q; phase = ResizePhase.CONFIRM }
            } catch (e: HostFailure) {
                if (e.code == 403) { sheetOpen = false; relink(); return@launch }
                // Takes the text after the first ": " in the message, so "400: Plan not allowed"
                // gives "Plan not allowed". A message without ": " is used whole. Without a
                // message it uses the code if above zero, else "no answer".
                val reason = e.message?.substringAfter(": ")?.takeIf { it.isNotBlank() } ?: e.code.takeIf { it > 0 }?.toString() ?: "no answer"
                error = "OVH would not price that change: $reason. Nothing was ordered."
                // Nothing can have been ordered yet, so returning to the list is right.
                phase = ResizePhase.PICK
            } catch (e: Exception) {
                error = "Couldn't reach OVH. Nothing was ordered."
                phase = ResizePhase.PICK
            }
        }
    }

    fun back() { if (phase == ResizePhase.CONFIRM || phase == ResizePhase.PRICING) { phase = ResizePhase.PICK; quote = null; target = null } }

    /**
     * Hide the sheet; the job note carries the progress. The state is kept while a
     * change runs, once it is done, and when an order may have been placed.
     */
    fun close() {
        sheetOpen = false
        // Resets only when nothing is left to show. After a timeout phase is FAILED with ordered
        // true, and after an unclear answer unsure is true; both keep the state so the card still
        // explains it. A failure before any order (ordered and unsure both false) is cleared.
        if (!working && phase != ResizePhase.DONE && (phase != ResizePhase.FAILED || (!ordered && !unsure))) reset()
    }

    /** Clear a result that is over, from the card. Refuses while anything can still happen. */
    fun dismiss() { if (!working) reset() }

    /**
     * With serverId null, mine() is false for every server, so no card renders this state.
     */
    private fun reset() { serverId = null; choices = null; quote = null; target = null; error = null; ordered = false; unsure = false; step = ""; phase = ResizePhase.LOADING }

    /** Place the order, then wait for OVH to carry out the change. */
    fun confirm(s: Server) {
        if (!mine(s) || phase != ResizePhase.CONFIRM) return
        val o = target ?: return
        val svc = s.provider.serviceName ?: return
        // Refuse a second order while one on this server is still recorded.
        if (hasPending(s)) {
            unsure = true
            error = "A size change was started on this server and OVH never said whether it went " +
                "through. Check your OVH orders first."
            phase = ResizePhase.FAILED
            return
        }
        // Empty when the current size is unknown. It is stored in the record and passed to
        // resizeWait.
        val previousType = choices?.current?.code ?: ""
        // The sheet closes here; from now on the job note carries the progress.
        phase = ResizePhase.ORDERING; sheetOpen = false; step = "Placing the order with OVH"; error = null
        // The server is expected to go offline during the change.
        c.expectOffline(s.id)
        // Record the order before placing it, so no second one is placed over it.
        setPending(ResizeOrder(s.id, o.code, previousType, c.p.now(), "pending"))
        c.scope.launch {
            try {
                // Counted before the call, so orderCount includes attempts that failed or got no
                // answer.
                orderCalls++
                withContext(c.p.io) { provider.resizeOrder(svc, o) }
                ordered = true
                setPending(ResizeOrder(s.id, o.code, previousType, c.p.now(), "placed"))
            } catch (e: HostFailure) {
                c.forgetExpectedOffline(s.id)
                // 408 and 429 are 4xx codes, but a timeout or rate limit does not prove a refusal,
                // so they fall to the unsure branch with 5xx and codes of zero or below.
                if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                    // A 4xx other than a timeout or rate limit is a refusal, so
                    // nothing was ordered.
                    clearPendingFor(s.id)
                    error = (if (e.code == 403) "OVH did not allow it."
                             else "OVH would not place the order (${e.code}).") + " Nothing was ordered."
                } else {
                    // Any other failure may still have placed the order.
                    unsure = true
                    error = "OVH did not answer clearly (${e.code.takeIf { it > 0 } ?: "no answer"}). " +
                        "The order may have been placed. Check your OVH orders first. Another one is " +
                        "not placed until you have looked."
                }
                phase = ResizePhase.FAILED; return@launch
            } catch (e: Exception) {
                // No clear answer, so the order may exist; treat it as such.
                c.forgetExpectedOffline(s.id)
                unsure = true
                error = "Couldn't get a clear answer from OVH. The order may have been placed. Check " +
                    "your OVH orders first. Another one is not placed until you have looked."
                phase = ResizePhase.FAILED; return@launch
            }
            phase = ResizePhase.WORKING
            say(s, "Order placed with OVH")
            val ok = try {
                withContext(c.p.io) {
                    provider.resizeWait(svc, o, previousType, { step = it; c.jobNote(s, "resize", "Changing size of ${s.name}", it, true) }, waitMs, pollMs)
                }
            } catch (e: Exception) { false }
            // A thrown exception during the wait counts as not done. The pending record is kept
            // and ordered stays true, so close() keeps the state and a later open() refuses a new
            // order.
            if (!ok) {
                error = "OVH is still working on it. The change is ordered and paid; check again in a few minutes."
                c.jobNote(s, "resize", "${s.name} is still changing size", "Check again in a few minutes.", false)
                phase = ResizePhase.FAILED; return@launch
            }
            clearPendingFor(s.id)
            step = ""; phase = ResizePhase.DONE
            // A server with an unlock set is left waiting for its disk password after the change,
            // so the note says so.
            c.jobNote(s, "resize", "${s.name} is now ${o.name}", if (s.unlock != null) "It is waiting for its disk password." else "", false)
            c.ovh.loadOne(s)
            c.diskGrow.afterResize(s)
        }
    }

    /**
     * Look at the server's size on OVH after a result that cannot be read. Only the
     * new size clears the record.
     */
    fun recheck(s: Server) {
        if (!mine(s) || !unsure) return
        // No record left means nothing to check, so the unsure flag is dropped.
        val o = pendingOf(s) ?: run { unsure = false; return }
        val svc = s.provider.serviceName ?: return
        c.scope.launch {
            val currentType = try {
                withContext(c.p.io) { provider.resizeChoices(svc, subsidiary()).current?.code }
            } catch (e: Exception) { null }
            // A failed read leaves unsure and the record in place, so recheck can be tried again.
            if (currentType == null) {
                error = "Couldn't read the server's size from OVH just now. Check your OVH orders, then try again."
                return@launch
            }
            when (currentType) {
                o.target -> {
                    clearPendingFor(s.id)
                    unsure = false; ordered = false; error = null; step = ""
                    phase = ResizePhase.DONE
                    c.jobNote(s, "resize", "${s.name} is now ${o.target}", "OVH shows the new size.", false)
                    c.ovh.loadOne(s)
                    c.diskGrow.afterResize(s)
                }
                else -> {
                    // Not seeing the new size does not prove nothing was ordered, so
                    // the record stays and the message points to OVH's orders.
                    error = "OVH still shows ${s.name} as $currentType, not ${o.target}. That does not " +
                        "prove nothing was ordered (it may be waiting to be paid or done). Look " +
                        "at your OVH orders; then tap \"I checked: nothing was ordered\"."
                }
            }
        }
    }

    /** Take the block off after a result that cannot be read, once it is established that nothing was ordered. */
    fun clearPending(s: Server) {
        if (!mine(s) || !unsure) return
        // reset() also clears unsure and error; the sheet is closed as well.
        clearPendingFor(s.id); unsure = false; error = null; reset(); sheetOpen = false
    }

    private fun say(s: Server, what: String) {
        step = what
        c.jobNote(s, "resize", "Changing size of ${s.name}", what, true)
    }

    /** Put the hub in a given state without going through the flow. */
    @Suppress("unused")
    internal fun showState(s: Server, phase: ResizePhase, choices: ResizeChoices?,
                           target: ResizeOption?, quote: ResizeQuote?, step: String = "",
                           sheet: Boolean = false, ordered: Boolean = false, error: String? = null) {
        serverId = s.id; this.phase = phase; this.choices = choices; this.target = target
        this.quote = quote; this.step = step; sheetOpen = sheet; this.ordered = ordered
        this.error = error
    }

    private var orderCalls = 0

    /** How many orders were sent to OVH. */
    val orderCount: Int
        get() = orderCalls
}
