package org.zalvotix.vault.core

/**
 * A key's label: the user it belongs to, the device it is for, and the account it is for.
 *
 * [words] is the plain-words form: the user, then the device, then the account.
 *
 * A spare key's label has no device and no account, which is how it is told apart from the rest.
 */
class KeyLabel(val user: String, val device: String, val account: String?, val spare: Boolean) {

    /** The plain-words form shown in the key list. */
    val words: String
        get() = if (spare) "$user · spare" else
            listOfNotNull(user, device, account).joinToString(" · ")

    companion object {
        // full labels with device and account, and spare-key labels.
        private val full = Regex("""^(.+)-([a-z0-9]+)-((?:phone|tablet|laptop|computer)(?:-\d+)?)-(libreportal|root|health|unlock)$""")
        private val spareRe = Regex("""^(.+)-([a-z0-9]+)-spare$""")

        /** Read a key label, or null if it is not one. */
        fun parse(label: String): KeyLabel? {
            // Matched after trimming and lowercasing, so every part kept in the label is
            // lowercase.
            val s = label.trim().lowercase()
            full.matchEntire(s)?.let {
                // Group 1, the text before the user, is not kept; a device such as "laptop-2"
                // becomes "laptop 2".
                return KeyLabel(it.groupValues[2], it.groupValues[3].replace("-", " "), it.groupValues[4], false)
            }
            spareRe.matchEntire(s)?.let {
                // A spare label keeps an empty device and no account.
                return KeyLabel(it.groupValues[2], "", null, true)
            }
            return null
        }
    }
}
