package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.model.ManagedDomain

internal class DomainsHub(internal val c: Controller, val inventory: SnapshotStateMap<String, List<HostDomain>>,
                          internal val moveTarget: HashMap<String, String>,
                          val moves: SnapshotStateMap<String, DnsMoveState>) {

    companion object

    /**
     * Switches [d] to Namecheap's DNS, copying its records from [copyFrom] first. If anything fails
     * after the name servers were changed, the old ones are put back and checked.
     */
    private fun useNamecheapNow(d: String, copyFrom: String) {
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

                val ns = book.nameservers(d)

                val note = "Switched at Namecheap." + copiedNote.ifBlank { "" } + " Undo puts the old name servers back."

                // What is left is the wait for the new name servers to reach everyone;
                // watchMove follows it from here.

                moves[d] = DnsMoveState(d, "namecheap", MovePhase.SET_NAMESERVERS, "Waiting for the change to reach everyone. This can take a few hours." + copiedNote, ns, auditCanSeeDrift = true, movable = true, undoHint = note, undoNeeded = true)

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
    private class CopyFailed(val result: CopyResult) : Exception()
}
