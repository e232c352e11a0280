package org.zalvotix.vault.core

/** The kinds of thing a vault might hold, with their singular and plural words. */
enum class ItemType(
    val one: String,
    val many: String,
) {
    SSH_KEY("SSH key", "SSH keys"),
    LOGIN("login", "logins"),
    PASSWORD("password", "passwords"),
    CARD("card", "cards"),
    IDENTITY("identity", "identities"),
    NOTE("note", "notes");

    /**
     * Only 1 takes the singular: "0 cards", "1 card", "2 identities".
     */
    fun count(n: Int): String = "$n " + if (n == 1) one else many
}
