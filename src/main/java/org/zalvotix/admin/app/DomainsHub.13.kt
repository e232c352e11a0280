package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.ZoneMake

// This excerpt holds part of the DomainsHub class: the steps that ask a DNS host to
// take a domain, confirm a pending zone order, and cancel one. It uses these members
// declared elsewhere in the class:
//   fun host(id: String): DnsHost?
//   fun nameOf(id: String): String
//   private suspend fun continueMove(d: String, hostId: String, made1: ZoneMake.Made, copyFrom: String)
class DomainsHub internal constructor(
    private val controller: Controller,
    val moves: SnapshotStateMap<String, DnsMoveState>,
    /** A zone order waiting for the customer to confirm it, kept with its copyFrom. */
    private val pendingOrders: HashMap<String, Pair<() -> ZoneMake, String>>,
) {

    /**
     * Move DNS for [d] to [hostId]: ask the host for a zone, then either carry on
     * with the move, wait for the customer to confirm an order, or point them
     * to the company's page.
     */
    fun moveDns(d: String, hostId: String, copyFrom: String) {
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
                withContext(controller.p.io) { madeZone(host, d) }
            } catch (e: DnsException) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED,
                    e.message ?: "$name would not do that.", needsDomainToken = e.needsDomain, lastSaid = e.said ?: "")
                return@launch
            } catch (e: Exception) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach $name.")
                return@launch
            }
            when (made) {
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, companyUrl = made.url)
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
            val made = withContext(controller.p.io) { retryOrder(confirm) }
            when (made) {
                is ZoneMake.Made -> continueMove(d, state.hostId, made, copyFrom)
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, state.hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, companyUrl = made.url)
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

}
