package org.zalvotix.vault.core

/** Normalizes addresses and tells members of the vault's own domain apart. */
object People {
    const val DOMAIN = "librevault.invalid"
    private val MEMBER = Regex("u_[0-9]{1,9}")

    /** The full address, lower case, with [DOMAIN] added when it has none. */
    fun addressOf(who: String): String {
        val w = who.trim()
        return if ('@' in w) w.lowercase() else "${w.lowercase()}@$DOMAIN"
    }

    /** A member address is `u_` followed by one to nine digits, at [DOMAIN]. */
    fun isMember(email: String): Boolean =
        email.substringAfter('@', "").equals(DOMAIN, true) &&
        MEMBER.matches(email.substringBefore('@').lowercase())

    /** False for addresses under a `.invalid` domain, which can never receive mail. */
    fun canGetMail(email: String): Boolean {
        val d = email.trim().lowercase()
        // Addresses at DOMAIN, members included, therefore always give false.
        return !d.endsWith(".invalid")
    }

    /** A display name: the member number, or the capitalized first word of the local part. */
    fun nameOf(email: String): String {
        if (isMember(email)) return "Member ${email.substringBefore('@').substringAfter('_')}"
        val local = email.substringBefore('@')
        // "jane.doe+x" gives "Jane"; a local part of only separators falls back to the whole
        // address.
        val word = local.split('.', '_', '-', '+').firstOrNull { it.isNotBlank() } ?: ""
        return word.replaceFirstChar { it.titlecase() }.ifEmpty { email }
    }

    /** Joins names for display: "A, B and C", or "A, B and N more" past three. */
    fun join(names: List<String>): String = when (names.size) {
        0 -> ""; 1 -> names[0]; 2 -> "${names[0]} and ${names[1]}"
        3 -> "${names[0]}, ${names[1]} and ${names[2]}"
        else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
    }
}
