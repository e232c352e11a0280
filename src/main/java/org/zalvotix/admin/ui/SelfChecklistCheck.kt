/*
 * Runs the self-setup check, then clears the caller's busy flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.DomainPlans

/** Re-checks the self-setup records and clears the busy flag. */
suspend fun SelfChecklistCheck(
    plans: DomainPlans,
    domain: String,
    ip: String,
    busy: MutableState<Boolean>,
) {
    // runCatching swallows any failure, so busy is reset even when the check throws.
    runCatching { plans.checkSelf(domain, ip) }
    busy.value = false
}
