package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.PendingAllows

/**
 * Lets in the peers already allowed in [list], and asks about a new one,
 * one question at a time, on a worker made by [spawn].
 */
class EditionPeers(
    private val list: () -> List<AllowedApp>,
    private val store: AllowedAppsFile,
    private val pending: PendingAllows,
    private val ask: (Candidate) -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val spawn: (() -> Unit) -> Unit = { work ->
        Thread({ work() }, "librevault-edition-ask").apply { isDaemon = true }.start()
    },
) {
    @Volatile private var asking = false

    /** "waiting" while a question for [key] is open, "declined" after it was
     * turned down, otherwise null. */
    fun stateOf(key: String): String? = when {
        pending.waitingFor(key) -> "waiting"
        pending.declinedNow(key) -> "declined"
        else -> null
    }

    fun admit(who: Candidate, wantsAsk: Boolean): Boolean {
        // Peers already in the list are let in without any question.
        if (list().any { it.key == who.key }) return true
        // Only one question may be open at a time.
        if (!wantsAsk || asking) return false
        // When no question can be opened, the peer is refused and nothing is spawned.
        val token = pending.open(who) ?: return false
        // This is set before spawning, so an admit during the question returns false at once.
        asking = true
        spawn {
            try {
                if (ask(who)) {
                    pending.accept(token)
                    store.allow(who, now())
                } else {
                    pending.decline(token)
                }
            } catch (_: Throwable) {
                // A question that failed is closed as declined.
                runCatching { pending.decline(token) }
            }
            // This is cleared after an allow, a decline or a failure, so the next question can
            // open.
            asking = false
        }
        // The asker is refused for now. Once allowed, it is let in on a later call.
        return false
    }
}
