package org.zalvotix.admin.app

/**
 * Delisting: take your address off the blocklist it was put on. This only points at the right page
 * for the list that was hit; it cannot ask for yours to be removed on your behalf.
 */
object Delisting {
    /** Where to go to ask for the listing named in [list], whatever wording their message used. */
    fun page(list: String): String? {
        val l = list.lowercase()
        // This is a substring match, so the fragments must be lowercase and the first match in
        // list order wins. It returns null when none matches.
        return pages.firstOrNull { (key, _) -> l.contains(key) }?.second
    }

    /** list-name fragment to the page for delisting. */
    private val pages = listOf(
        "spamhaus" to "https://check.spamhaus.org/",
        "spamcop" to "https://www.spamcop.net/bl.shtml",
        "barracuda" to "https://www.barracudacentral.org/rbl/removal-request",
        "psbl" to "https://psbl.org/remove",
    )
}
