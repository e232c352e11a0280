/*
 * Builds the fixed prompts that send the user to LibreVault to unlock it, set it up, allow access
 * or answer a question.
 */
package org.zalvotix.vault.ui

object NudgeText {
    /**
     * Only a trailing s or S counts: "James" gives "James'", "Bob" gives "Bob's".
     */
    fun possessive(name: String) = if (name.endsWith("s") || name.endsWith("S")) "$name'" else "$name's"

    fun locked() = Nudge("Unlock LibreVault", "ZalvoTix needs your server keys. Unlock to carry on.", "Unlock")

    fun noVault() = Nudge("Set up LibreVault", "ZalvoTix needs a vault for your server keys. Open LibreVault to set it up.", "Open")

    fun allow(what: String, server: String) =
        Nudge(
            "Allow ZalvoTix to read ${possessive(server)} $what?",
            "Open LibreVault to allow or refuse.",
            "Open",
        )

    /**
     * Unknown kind codes fall back to "saved item".
     */
    fun thing(kind: String) = when (kind) {
        "key" -> "login key"
        "web" -> "saved login"
        "disk" -> "disk password"
        "root" -> "root password"
        "company" -> "key"
        else -> "saved item"
    }

    /**
     * Blank or whitespace-only names become "this app".
     */
    fun edition(name: String) =
        Nudge("Allow ${name.ifBlank { "this app" }} to use LibreVault?", "Open LibreVault to allow or refuse.", "Open")

    fun question(title: String) =
        Nudge(title.take(120), "Open LibreVault to answer.", "Open")

    fun other() = Nudge("ZalvoTix needs LibreVault", "Open LibreVault to carry on.", "Open")
}
