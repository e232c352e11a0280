package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

/**
 * One candidate to offer for filling, plus the line that names the site the
 * credential itself says it belongs to.
 */
class FillCandidate(
    val id: String,
    val name: String,
    val username: String,
    val sites: List<String>,
    val favorite: Boolean = false,
) {
    /** The first site's host without "www.", or else the first site without
     * its "androidapp://" prefix. */
    val siteLine: String
        get() = sites.firstNotNullOfOrNull { WebMatch.hostOf(it) }?.removePrefix("www.")
            ?: sites.firstOrNull().orEmpty().removePrefix("androidapp://")
}
