package org.zalvotix.vault.ui

/** One CLI command, parsed. */
sealed interface CliCommand {
    /**
     * Commands that name a target vault and folder. Kind defaults to empty and replace to false,
     * so SaveFile never carries either.
     */
    sealed interface Saves : CliCommand {
        val vault: String
        val folder: String
        val kind: String get() = ""
        val replace: Boolean get() = false
    }

    /** Create and store a new sign-in key. */
    class New(
        val name: String, val user: String, val host: String, val length: Int,
        val pipe: Boolean,
        override val vault: String = "",
        override val folder: String = "",
        override val kind: String = "",
        override val replace: Boolean = false,
    ) : Saves

    /** Import an existing key. */
    class Import(
        val name: String, val user: String, val host: String,
        override val vault: String = "",
        override val folder: String = "", override val kind: String = "",
        override val replace: Boolean = false,
    ) : Saves

    /** Store a new generated key. */
    class SshNew(
        val name: String,
        override val vault: String = "", override val folder: String = "",
        override val kind: String = "", override val replace: Boolean = false,
    ) : Saves

    /** Store an existing private key. */
    class SshImport(
        val name: String, val file: String?,
        val delete: Boolean,
        override val vault: String = "",
        override val folder: String = "", override val kind: String = "",
        override val replace: Boolean = false,
    ) : Saves

    /** Save a note together with a file name. */
    class SaveFile(
        val name: String, val file: String,
        override val vault: String = "",
        override val folder: String = "",
    ) : Saves

    /** Print an item's details. */
    class Info(
        val name: String, override val vault: String = "",
        override val folder: String = "", override val kind: String = "",
        val json: Boolean = false,    // --json output
    ) : Saves

    /**
     * Agent and Help take no arguments, so a single shared instance of each is enough.
     */
    object Agent : CliCommand

    object Help : CliCommand

    /**
     * Carries in why the reason a command did not parse.
     */
    class Bad(val why: String) : CliCommand
}
