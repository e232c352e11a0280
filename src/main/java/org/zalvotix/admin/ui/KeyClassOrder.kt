/*
 * Sorts key records by the class KeyBank assigns each one, judged against the controller's current
 * state.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ownFingerprints
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyRecord

// Orders keys by the ordinal of their classification.
class KeyClassOrder(private val c: Controller) : Comparator<KeyRecord> {
    /**
     * Each comparison classifies both keys afresh; equal classes return zero, so a stable sort
     * keeps their existing order.
     */
    override fun compare(a: KeyRecord, b: KeyRecord): Int = compareValues(KeyBank.classify(a, c.servers.toList(), c.settings.enrolled, c.ownFingerprints()).ordinal, KeyBank.classify(b, c.servers.toList(), c.settings.enrolled, c.ownFingerprints()).ordinal)

}
