package org.zalvotix.vault.core

/**
 * Which kind of item a record is. Kinds are mapped to Bitwarden cipher types; the server kinds map to a secure note.
 */
enum class Kind(
    /** The code stored for this kind. */
    val code: String,
    val title: String
) {
    /**
     * Codes are stored; changing one makes old records read back as NOTE.
     */
    DISK("disk", "Disk password"),
    ROOT("root", "Root password"),
    SPARE_KEY("spare", "Spare key"),
    RECORD("record", "Server record"),
    COMPANY_KEY("company", "Company key"),
    SERVER_KEY("serverkey", "Login key"),
    LOGIN("login", "Login"),
    NOTE("note", "Secure note"),
    CARD("card", "Card"),
    IDENTITY("identity", "Identity"),
    SSH_KEY("ssh", "SSH key");

    /** True for the kinds in [SERVER_KINDS]. */
    val isServerItem: Boolean get() = this in SERVER_KINDS

    /** The Bitwarden cipher type for this kind. 1 login, 2 note, 3 card, 4 identity, 5 ssh. */
    val cipherType: Int
        get() = when (this) {
            LOGIN -> 1
            CARD -> 3
            IDENTITY -> 4
            SSH_KEY -> 5
            else -> 2
        }

    /** The item type this kind is shown as. */
    val type: ItemType
        get() = when (this) {
            LOGIN -> ItemType.LOGIN
            CARD -> ItemType.CARD
            IDENTITY -> ItemType.IDENTITY
            SSH_KEY, SPARE_KEY, SERVER_KEY -> ItemType.SSH_KEY
            DISK, ROOT, COMPANY_KEY -> ItemType.PASSWORD
            // No else branch, so a new kind fails to compile until it is given a type here.
            NOTE, RECORD -> ItemType.NOTE
        }

    companion object {
        val SERVER_KINDS: Set<Kind> = setOf(DISK, ROOT, SPARE_KEY, RECORD, COMPANY_KEY, SERVER_KEY)

        /** The kinds a person can add. */
        val ADDABLE: List<Kind> = listOf(LOGIN, SSH_KEY, CARD, IDENTITY, NOTE)

        /** The kind with this code, or NOTE where none has it. */
        fun of(code: String?) = values().firstOrNull { it.code == code } ?: NOTE
    }
}
