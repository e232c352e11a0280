package org.zalvotix.admin.ui

import org.zalvotix.admin.model.plural

/** Short texts shown for accounts. */
object AccountWords {

    /** Up to two initials from the name; "?" when it has none. */
    fun initials(name: String): String {
        // Splits on whitespace, dot, underscore and hyphen, so "jane.doe" gives "JD" and "alice"
        // gives "AL".
        val parts = name.trim().split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
        return when {
            parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
            parts.size == 1 -> parts[0].take(2).uppercase()
            else -> "?"
        }
    }

    fun role(r: String): String = r.replaceFirstChar { it.uppercase() }

    /**
     * A null count yields null rather than a text.
     */
    fun signedIn(n: Int?) = n?.let { "signed in on ${plural(it, "device")}" }
}
