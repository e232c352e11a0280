package org.zalvotix.admin.install

import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.CheckState

/**
 * Everything the app knows about one address's web use: a snapshot of one
 * address, not live state.
 */
class WebAddressState(
    val domain: String,
    /** Company that sold the name. */
    val seller: String?,
    /** Human-readable DNS host text. */
    val dnsHost: String?,
    /** Machine id of the linked DNS host, null when none is linked. */
    val dnsHostId: String?,
    /** Whether this address's DNS is linked. */
    val linked: Boolean,
    /** Every record this address is supposed to have; null when the list
     *  itself is missing. */
    val records: List<WantedRow>?,
    val refusal: Refusal? = null,
    /** site | email | parked. */
    val purpose: String = "site",
    /** Link state for DNS the box cannot see, e.g. "missing". */
    val linkState: String? = null
) {

    /** No website configured at all. */
    val parked: Boolean get() = purpose == "parked"

    /** Mail only: the point-address card steps aside. */
    val emailOnly: Boolean get() = purpose == "email"

    /** One-click adopt is possible at all. */
    val canLink: Boolean
        get() = dnsHostId != null && !linked && refusal == null && linkState == null && !parked

    /**
     * Counts records still needing work: missing ones, and wrong ones this address owns. A
     * different value owned by someone else is not counted, and accepted rows and a null list
     * count zero.
     */
    val bad: Int get() = (records ?: emptyList()).count { r ->
        !r.accepted && (r.state == CheckState.MISSING ||
            (r.state == CheckState.DIFFERENT && r.owned))
    }
    /**
     * Mail-only and parked addresses count as pointing whatever their records say. Otherwise a
     * null list, or one with no point records, gives false.
     */
    val points: Boolean get() = emailOnly || parked || run {
        val recs = records?.filter { it.edit.type in POINT }
        // Every point record must be accepted, correct, or someone else's.
        recs != null && recs.isNotEmpty() &&
            recs.all { it.accepted || it.state == CheckState.OK ||
                (it.state == CheckState.DIFFERENT && !it.owned) }
    }

    /** A point record whose state could not be determined. Only the point
     *  records count for the verdict. */
    val unchecked: Boolean get() = (records ?: emptyList()).any {
        it.edit.type in POINT && it.state == CheckState.UNKNOWN
    }

    // -- card hints --

    /** The linked DNS host is deSEC. */
    val onDesec: Boolean get() = dnsHostId == "desec"

    /** How many things here have something worth doing. */
    val toImprove: Int get() {
        // Returning here first means a refusal or missing link on a parked address adds nothing.
        if (parked) return 0
        // Accepted (responsibility taken) means nothing left to do either.
        var n = WebAddresses.groups(this).count { !it.ok && !it.accepted && it.improve }
        // Any link problem adds exactly one, however many of these three conditions hold.
        if (canLink || refusal != null || linkState == LINK_MISSING) n++
        return n
    }

    companion object {
        /**
         * Record types that decide whether the address points here; points and unchecked look only
         * at these.
         */
        val POINT = setOf("A", "AAAA", "CNAME", "ALIAS")
        val MAIL = setOf("MX", "TXT", "SRV")
        const val PADLOCK = "Padlock protection"
        const val PADLOCK_INFO =
            "The padlock in the browser comes from Let's Encrypt. This setting " +
            "tells every other certificate company to refuse padlocks for your " +
            "address, so nobody can get one to pretend to be your site. Your " +
            "site works without it; it's an extra lock."
        const val LINK_READING = "reading"
        const val LINK_MISSING = "missing"
    }
}
