/*
 * Turns each logged entry's before and after values into a Change and asks the engine to verify
 * them for domain d.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Change
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Verification

/** Re-verify the values set by a past change log. */
internal class Recheck(private val engine: DnsEngine, private val d: String, private val last: ChangeLog) {
    /**
     * map keeps the log's order, so an empty log sends an empty list to verify.
     */
    suspend operator fun invoke(): List<Verification> =
        engine.verify(d, last.changes.map { Change(it.before, it.after) })
}
