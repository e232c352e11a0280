package org.zalvotix.admin.health

/** One login key, by fingerprint, type and comment, with a label to show for it. */
class KeyChange(val fingerprint: String, val type: String, val comment: String) {
    /**
     * Blank comments show the fingerprint's first 20 characters, or all if shorter.
     */
    val label: String get() = comment.ifBlank { fingerprint.take(20) }
}
