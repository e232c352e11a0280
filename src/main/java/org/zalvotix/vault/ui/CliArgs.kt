/*
 * Turns raw command-line words into one CliCommand value, or a Bad with a message. parse first
 * splits the words into positional arguments and "--" options, then runs checks shared by every
 * command: options left without a value, blank vault or folder names, flags given a value, the
 * kind word, and kind combined with folder. Only after these does it dispatch on the first
 * positional word, where each branch limits its options through noUnknown and checks its own
 * arguments. Because the shared checks come first, an option error is reported even before an
 * unknown command is noticed.
 */
package org.zalvotix.vault.ui

/**
 * Turns command-line arguments into a [CliCommand].
 *
 * Anything it cannot read becomes [CliCommand.Bad] with a line to say so, never a crash and
 * never a guess.
 */
object CliArgs {

    /** Every command the CLI knows. */
    val COMMANDS: Set<String> = setOf(
        "new", "import-login", "ssh-key", "save-file", "info",
        "help", "--help",
        "machine", "list", "get", "get-file", "sign-apk",
    )

    /** What `help` prints. */
    val USAGE: String = """
        librevault: put secrets into LibreVault without seeing them. LibreVault must be running and unlocked.

          librevault new NAME [--user=NAME] [--host=HOST] [--length=N] [--pipe] [--vault=NAME] [--folder=NAME] [--kind=disk|root] [--replace]
              Make a strong password and save it as a login. With --pipe, also hand it once to the next
              program in a pipe (user:password when --user is given, for chpasswd). Never to a terminal.
          librevault import-login NAME [--user=NAME] [--host=HOST] [--vault=NAME] [--folder=NAME] [--kind=disk|root] [--replace]  < secret
              Save a password read from stdin (plain text, or JSON with "password" and "username").
          librevault ssh-key new NAME [--vault=NAME] [--folder=NAME]
              Make an Ed25519 key in LibreVault and print only its public key.
          librevault ssh-key import NAME [FILE] [--delete] [--vault=NAME] [--folder=NAME] [--kind=signin|spare] [--replace]
              Bring in an unencrypted Ed25519 OpenSSH key from FILE or stdin; --delete removes FILE once saved.
          librevault save-file NAME FILE [--vault=NAME] [--folder=NAME]
              Keep a small file (up to about 4.9 KB: a keystore, a key file) as a secure note, with its
              SHA-256 and how to write it back. Text stays readable; anything else is kept as base64.

          --vault=NAME   save into the vault of the server with that name (as under "Your servers", any case).
                         Without it: the first open vault.
          --folder=NAME  put it in that folder of the vault, made if there is none yet. Without it: no folder.
          --kind=K       a server's own entry, the one the ZalvoTix app uses (docs/server-items.md): disk, root,
                         signin or spare. It is REPLACED in place, after you allow it; the old value is kept in it.
          --replace      replace the entry of that NAME in that vault (and folder) if there is one; else save it new.
          librevault info NAME [--vault=NAME] [--folder=NAME] [--kind=K] [--json]
              Kind, when it last changed and by what, and an SSH key's public fingerprint. Never a secret.
          eval "${'$'}(librevault ssh-key agent)"
              Use LibreVault as this shell's SSH agent. Each use is asked in LibreVault.

        Nothing above prints or lists a saved secret. A paired machine may read ONE folder (docs/machine-read.md); it needs no LibreVault app and no screen:

          librevault machine pair 'LINK'    Pair this machine from the link LibreVault shows; prints a fingerprint to compare.
          librevault machine status         Paired or not, the server, how reads are allowed, the fingerprint.
          librevault machine forget         Delete this machine's keys here (Remove in LibreVault is what stops reads).
          librevault list                   The names in this machine's folder, one per line.
          librevault get NAME [--field=password|username|note|FIELD]
              One value to stdout, no line end added. Refused when stdout is a terminal.
          librevault get-file NAME OUT      Write a kept file to OUT (mode 600, never over an existing file), SHA-256 checked.
          librevault sign-apk NAME IN.apk OUT.apk [--alias=A] [--apksigner=PATH]
              Sign with a keystore kept in the folder; it never touches the disk. Prints the certificate SHA-256.
          Exit codes: 0 done, 1 refused / not in this machine's folder / removed, 2 usage, 3 not paired,
          4 server not reached, 5 no answer in two minutes.
    """.trimIndent()

    /**
     * Each option is keyed by the text before its first '='. A repeated option keeps the last
     * value it was given, while LinkedHashMap keeps its first position, so noUnknown reports
     * unknown options in the order they first appeared.
     */
    fun parse(args: List<String>): CliCommand {
        val positional = ArrayList<String>()
        val options = LinkedHashMap<String, String?>()
        for (arg in args) {
            val opt = arg.startsWith("--")
            if (opt) {
                val key = arg.substringBefore('=')
                // "--user=a=b" gives the value "a=b", "--user=" gives "" rather than null, and a
                // bare "--user" gives null, which the checks below treat differently.
                val value = if (arg.contains('=')) arg.substringAfter('=') else null
                options[key] = value
            } else {
                positional.add(arg)
            }
        }
        fun bad(message: String) = CliCommand.Bad(message)
        fun opt(key: String) = options[key]

        // A value option left without `=` must not fall through to its default.
        for (key in listOf("--user", "--host", "--length", "--vault", "--folder", "--kind"))
            // Without this, a bare "--vault" would read as absent through orEmpty below and fall
            // back to the first open vault.
            if (options.containsKey(key) && options[key] == null) return bad("Write $key=VALUE.")

        // --vault and --folder must name something: an empty value would quietly mean
        // "the first open vault" or "no folder".
        for (key in listOf("--vault", "--folder"))
            // The non-null assertion holds because the loop above has already refused null values
            // for these two keys. "--vault=  " is refused here.
            if (options.containsKey(key) && options[key]!!.isBlank()) return bad("$key needs a name: $key=NAME.")

        for (key in listOf("--replace", "--json"))
            // These flags count by presence alone, so a bare "--replace" maps to null and passes,
            // while "--replace=yes" is refused.
            if (options[key] != null) return bad("$key takes no value.")

        // Both names are trimmed, so "--vault= Prod " is looked up as "Prod". An absent option
        // becomes "", which the commands take as "first open vault" or "no folder".
        val vaultTitle = opt("--vault").orEmpty().trim()
        val folderName = opt("--folder").orEmpty().trim()
        // A server's own kind, given as its writing: --kind=disk | root | signin | spare.
        // Absent means an ordinary entry with no kind.
        val kind: String = opt("--kind")?.let {
            // This return leaves parse itself, not just the let, so an unrecognised word ends
            // parsing with Bad. A recognised word is stored as its code, and an absent option
            // leaves kind as "".
            CliKind.of(it)?.code ?: return bad("--kind is one of ${CliKind.WORDS}.")
        }.orEmpty()
        // Presence alone matters here; a value was already refused above.
        val replace = options.containsKey("--replace")

        // A kinded entry lives in the folder Server access gives its server, so it cannot also be put in one.
        if (kind.isNotEmpty() && folderName.isNotEmpty())
            return bad("A --kind entry lives in its server's own place (the folder Server access); leave --folder out.")

        return when (positional.firstOrNull()) {
            // Makes a password; only --pipe hands it on.
            "new" -> {
                // --pipe is not in the shared no-value list, so new checks it itself on the next
                // line.
                noUnknown(options, "--user", "--host", "--length", "--pipe", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                if (options["--pipe"] != null) return bad("--pipe takes no value.")
                val name = positional.getOrNull(1) ?: return bad("Give the entry a name: librevault new NAME")
                if (positional.size > 2) return bad("Put the name in quotes if it has spaces.")
                // An absent --length gives 24, and "--length=abc" is refused. The range below
                // accepts 12 through 128, so 11 and 129 are both refused.
                val length = opt("--length")?.let { it.toIntOrNull() ?: return bad("--length needs a number.") }
                    ?: 24
                if (length < 12) return bad("--length must be at least 12.")
                if (length > 128) return bad("--length can be at most 128.")
                // A key cannot be generated from a length.
                CliKind.of(kind)?.takeIf { it.isKey }?.let { return bad("--kind=$kind is an SSH key: use ssh-key new or ssh-key import.") }
                // The pipe flag is taken from presence, because the line above refused any value.
                CliCommand.New(name, opt("--user").orEmpty(), opt("--host").orEmpty(), length, options.containsKey("--pipe"), vaultTitle, folderName, kind, replace)
            }

            "import-login" -> {
                noUnknown(options, "--user", "--host", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                val name = positional.getOrNull(1) ?: return bad("Give the entry a name: librevault import-login NAME < secret")
                // Any extra word is refused, so a secret typed as an argument is never stored in
                // the command.
                if (positional.size > 2) return bad("The secret is read from stdin, never from the command line.")
                CliKind.of(kind)?.takeIf { it.isKey }?.let { return bad("--kind=$kind is an SSH key: use ssh-key import.") }
                CliCommand.Import(name, opt("--user").orEmpty(), opt("--host").orEmpty(), vaultTitle, folderName, kind, replace)
            }

            "ssh-key" -> when (positional.getOrNull(1)) {
                "new" -> {
                    noUnknown(options, "--vault", "--folder", "--kind", "--replace")?.let { return it }
                    val name = positional.getOrNull(2) ?: return bad("Give the key a name: librevault ssh-key new NAME")
                    if (positional.size > 3) return bad("Put the name in quotes if it has spaces.")
                    // ssh-key new generates an ed25519 key, so the kind can only be one that HOLDS one.
                    if (kind.isNotEmpty()) CliKind.of(kind)?.takeIf { it.isKey }
                        ?: return bad("--kind=$kind is a password: use import-login or new.")
                    CliCommand.SshNew(name, vaultTitle, folderName, kind, replace)
                }
                "import" -> {
                    noUnknown(options, "--delete", "--vault", "--folder", "--kind", "--replace")?.let { return it }
                    if (opt("--delete") != null) return bad("--delete takes no value.")
                    val name = positional.getOrNull(2) ?: return bad("Give the key a name: librevault ssh-key import NAME [FILE]")
                    // Up to four positional words are accepted: "ssh-key", "import", NAME and an
                    // optional FILE.
                    if (positional.size > 4) return bad("Put the name in quotes if it has spaces.")
                    val file = positional.getOrNull(3)
                    // "--delete" with no FILE would have nothing to delete, so it is refused
                    // rather than ignored.
                    if (options.containsKey("--delete") && file == null) return bad("--delete needs a FILE (a key read from stdin has no file to remove).")
                    if (kind.isNotEmpty()) CliKind.of(kind)?.takeIf { it.isKey }
                        ?: return bad("--kind=$kind is a password: use import-login or new.")
                    // The delete flag comes from presence, since "--delete=x" was refused above.
                    CliCommand.SshImport(name, file, options.containsKey("--delete"), vaultTitle, folderName, kind, replace)
                }
                "agent" -> { noUnknown(options)?.let { return it }; CliCommand.Agent }
                else -> bad("Use ssh-key new, ssh-key import or ssh-key agent.")
            }

            // A small raw file, kept as a secure note.
            "save-file" -> {
                // save-file allows no --kind or --replace, so a "--kind" that passed the shared
                // checks is still refused here as an unknown option.
                noUnknown(options, "--vault", "--folder")?.let { return it }
                val name = positional.getOrNull(1) ?: return bad("Give the entry a name and the file: librevault save-file NAME FILE")
                val file = positional.getOrNull(2) ?: return bad("Give the file to save: librevault save-file NAME FILE")
                if (positional.size > 3) return bad("Put the name in quotes if it has spaces.")
                CliCommand.SaveFile(name, file, vaultTitle, folderName)
            }

            // Describes an entry, never its secret.
            "info" -> {
                // When the name is left out and --kind is given, the name becomes that kind's
                // title from CliKind. For example, "info --kind=disk --vault=S" needs no NAME.
                noUnknown(options, "--vault", "--folder", "--kind", "--json")?.let { return it }
                // A kinded entry has a title of its own, so its name may be left out.
                val name = positional.getOrNull(1)
                    ?: if (kind.isEmpty()) return bad("Give the entry's name: librevault info NAME --vault=SERVER")
                    else CliKind.of(kind)!!.title
                // A name given explicitly still overrides the kind's title. Only the words beyond
                // it are refused.
                if (positional.size > 2) return bad("Put the name in quotes if it has spaces.")
                CliCommand.Info(name, vaultTitle, folderName, kind, options.containsKey("--json"))
            }

            // null means no positional word at all, so "librevault --vault=x" prints help once the
            // shared checks pass. This branch does not call noUnknown, so other options are
            // ignored here.
            null, "help", "--help" -> CliCommand.Help
            else -> bad("Unknown command ${positional.first()}.")
        }
    }

    /** Rules out options the command does not know, so a misplaced flag is a refusal, not input. */
    private fun noUnknown(options: Map<String, String?>, vararg allowed: String): CliCommand.Bad? {
        // null means every option is in the allowed list. The agent branch passes no allowed
        // names, so any option given with "ssh-key agent" is refused.
        val unknown = options.keys.firstOrNull { it !in allowed } ?: return null
        return CliCommand.Bad("Unknown option $unknown.")
    }
}
