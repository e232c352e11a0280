package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.model.Server

/**
 * Whether a step counts for a server: done, still checking, or
 * couldn't check. A step that cannot be checked does not count.
 */
object StepCheck {
    /** How long "checking" may last before it is presented as
     *  "couldn't check". */
    const val TIMEOUT_MS = 90_000L

    fun phase(c: Controller, s: Server, stepId: String): CheckPhase {
        val key = "${s.id}:$stepId"
        val p = raw(c, s, stepId)
        // Leaving CHECKING clears the start time, so the next check gets a fresh window.
        if (p != CheckPhase.CHECKING) { c.checkSince.remove(key); return p }
        val now = c.p.now()
        // The first CHECKING call stores now, and later calls measure from it. If it started at 0,
        // a call at 90,001 ms reports COULDNT, while one at exactly 90,000 ms still reports
        // CHECKING.
        val since = c.checkSince.getOrPut(key) { now }
        return if (now - since > TIMEOUT_MS) CheckPhase.COULDNT else CheckPhase.CHECKING
    }

    fun counts(c: Controller, s: Server, stepId: String): Boolean = phase(c, s, stepId) == CheckPhase.DONE

    private fun raw(c: Controller, s: Server, stepId: String): CheckPhase = when (stepId) {
        "webaddress" -> {
            // Parked reads are left out of the phase.
            val reads = WebAddressStep.all(StepCtx(c, s.id)).filter { !it.parked }
            when {
                // Any unchecked read wins over reads still pending.
                reads.any { it.unchecked } -> CheckPhase.COULDNT
                reads.any { it.records == null } -> CheckPhase.CHECKING
                else -> CheckPhase.DONE
            }
        }
        "harden" -> when {
            // Without SSH or with an inventory there is nothing to wait for;
            // a scan that stopped without an inventory couldn't check.
            !c.hasSsh(s) -> CheckPhase.DONE
            c.adopt.inventory[s.id] != null -> CheckPhase.DONE
            // A scan that has stopped without an inventory counts as couldn't check. No scan at
            // all still counts as checking.
            c.adopt.scan[s.id]?.let { it.phase != ScanPhase.RUNNING } == true -> CheckPhase.COULDNT
            else -> CheckPhase.CHECKING
        }
        "keyhygiene" -> if (!c.hasSsh(s) || c.bank.findings(s) != null) CheckPhase.DONE else CheckPhase.CHECKING
        "dnsrecords" -> if (c.dnsWanted.rows[s.id] != null) CheckPhase.DONE else CheckPhase.CHECKING
        // Other steps have nothing to wait for.
        else -> CheckPhase.DONE
    }

}
