package org.zalvotix.admin.app

/** A key offered for choosing, from a file or from the agent. */
class KeyChoice(val label: String, val line: String, val file: String?, val fromAgent: Boolean) {
    val short: String
        get() {
            // everything after the key type, shortened to head and tail when long
            val parts = line.substringAfter(' ')
            // With no space, the whole line is kept; a 60-char rest becomes 10 + "…" + 8 = 19
            // chars.
            return if (parts.length > 24) parts.take(10) + "…" + parts.takeLast(8) else parts
        }
}
