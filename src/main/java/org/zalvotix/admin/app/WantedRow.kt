/*
 * Wraps one wanted DNS record with its check result, deriving a display status, a grouping key,
 * the full name and the first value.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Zone

/** One wanted DNS record of a domain, with how it compares to what was found. */
class WantedRow(
    val domain: String,
    val edit: Edit,
    val state: CheckState,
    val found: String,
    val owned: Boolean,
    val accepted: Boolean = false,
) {
    /**
     * An acceptance shows only while the check isn't OK: accepted with DIFFERENT gives "Accepted",
     * but accepted with OK gives "Done".
     */
    val status get() = if (accepted && state != CheckState.OK) "Accepted" else when (state) {
        CheckState.OK -> "Done"
        CheckState.MISSING -> "To do"
        CheckState.DIFFERENT -> if (owned) "Wrong" else "Found"
        CheckState.UNKNOWN -> "Not checked"
    }
    val group get() = DnsWantedHub.groupKey(edit.type)
    val fqdn get() = Zone.fqdn(edit.name, domain)
    /**
     * A record with no values yields an empty string.
     */
    val value get() = edit.values.firstOrNull().orEmpty()
}
