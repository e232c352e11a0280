package org.zalvotix.vault.core

import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.security.MessageDigest

/**
 * The `librevault` command a machine runs.
 *
 * The HTTP stack, the environment, sleeping, the time and the machine
 * store are injected.
 *
 * Everything the command needs is in its arguments: there is no prompt.
 *
 * Exit codes:
 *   0  done
 *   1  the server refused, or another failure
 *   2  the command itself was used wrongly
 *   3  this machine has not paired
 *   4  could not reach the server
 *   5  the server answered "expired"
 */
class MachineCli(
    private val out: OutputStream,
    private val err: PrintStream,
    /** True when stdout is an interactive terminal. Decides whether `get`
     * may write a secret there. */
    private val stdoutIsTerminal: Boolean,
    private val stateDir: java.io.File = MachineState.dir(),
    /** Builds the Http for a server and its pin: [PinnedHttp] when there
     * is a pin, [UrlHttp] otherwise. */
    private val httpFor: (server: String, pin: String?) -> Http = { _, pin ->
        if (pin != null) PinnedHttp(pin, strict = true) else UrlHttp()
    },
    /** The environment, for APKSIGNER, PATH and the Android SDK. */
    private val env: Map<String, String> = System.getenv(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = System::currentTimeMillis,
    private val store: MachineStore = DirStore(stateDir),
) {

    /** Reads the password from the first line of stdin, puts it on
     *  descriptor 3 and runs the remaining arguments, so the password
     *  is never in argv. */
    private val RUNNER = "IFS= read -r pw || exit 97; exec 3< <(printf '%s\\n' \"\$pw\"); unset pw; exec \"$@\""

    /** Returns the process exit code. */
    fun run(args: List<String>): Int {
        val flags = mutableMapOf<String, String?>()
        val positional = arrayListOf<String>()
        for (a in args) {
            if (a.startsWith("--")) {
                flags[a.substringBefore('=')] = if ('=' in a) a.substringAfter('=') else null
            } else {
                positional.add(a)
            }
        }
        // A flag without `=VALUE` is a usage error.
        flags.forEach { (key, value) ->
            if (value == null) return usage("Write $key=VALUE.")
        }

        return when (positional.firstOrNull()) {
            "machine" -> when (positional.getOrNull(1)) {
                "pair" -> {
                    flags.keys.firstOrNull()?.let { return usage("Unknown option $it.") }
                    if (positional.size != 3) usage("Give the link, in quotes: librevault machine pair 'librevault://machine?…'")
                    else pair(positional[2])
                }
                "status" -> if (positional.size == 2 && flags.isEmpty()) status()
                    else usage("librevault machine status takes nothing more.")
                "forget" -> if (positional.size == 2 && flags.isEmpty()) forget()
                    else usage("librevault machine forget takes nothing more.")
                else -> usage("Use machine pair, machine status or machine forget.")
            }
            "list" -> if (positional.size == 1 && flags.isEmpty()) list()
                else usage("librevault list takes nothing more.")
            "get" -> {
                (flags.keys - "--field").firstOrNull()?.let { return usage("Unknown option $it.") }
                if (positional.size != 2) return usage("Give the name: librevault get NAME [--field=password|username|note|FIELD]")
                val field = flags["--field"] ?: "password"
                if (field.isBlank()) return usage("--field needs a name.")
                get(positional[1], field)
            }
            "get-file" -> {
                if (flags.isNotEmpty()) return usage("Unknown option ${flags.keys.first()}.")
                if (positional.size != 3) return usage("librevault get-file NAME OUT")
                getFile(positional[1], positional[2])
            }
            "sign-apk" -> {
                (flags.keys - "--alias" - "--apksigner").firstOrNull()
                    ?.let { return usage("Unknown option $it.") }
                if (positional.size != 4) return usage("librevault sign-apk NAME IN.apk OUT.apk [--alias=A] [--apksigner=PATH]")
                signApk(positional[1], positional[2], positional[3], flags["--alias"], flags["--apksigner"])
            }
            else -> usage("Unknown command.")
        }
    }

    private fun signApk(
        name: String,
        inApk: String,
        outApk: String,
        alias: String?,
        apksignerFlag: String?,
    ): Int {
        val input = java.io.File(inApk)
        val output = java.io.File(outApk)
        if (!input.isFile) {
            say("$inApk is not a file.")
            return 1
        }
        if (java.nio.file.Files.exists(
                output.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS,
            )
        ) {
            say("$outApk already exists. Nothing was changed.")
            return 1
        }
        val tool = findApksigner(apksignerFlag) ?: run {
            say("apksigner was not found. Give --apksigner=PATH, set APKSIGNER, or set ANDROID_HOME to the Android SDK.")
            return 1
        }

        val (ctx, code0) = open()
        ctx ?: return code0
        val (vaultItem, code1) = item(ctx, name)
        vaultItem ?: return code1
        val kept = keptFile(vaultItem) ?: return 1

        // The keystore password never becomes an argument. The field
        // "password" wins when it is not empty; otherwise the item's
        // password is used.
        val password = vaultItem.fields["password"]?.takeIf { it.isNotEmpty() }
            ?: vaultItem.password
        // The key alias may be given on the command line; otherwise the
        // item's "alias" field, if any. None is invented.
        val keyAlias = alias ?: vaultItem.fields["alias"]?.takeIf { it.isNotEmpty() }

        if (password.isEmpty() || '\n' in password || '\r' in password) {
            say("That item has no usable keystore password (field \"password\").")
            return 1
        }

        // The password enters on stdin, line 1, read by RUNNER and handed
        // to apksigner on descriptor 3.
        val command = mutableListOf(
            "bash", "", RUNNER,
            "bash", tool.path,
            "sign",
            "--ks-pass", "file:/dev/fd/3",
            "",
            "/dev/stdin",
        )
        if (keyAlias != null) command += listOf("--ks-key-alias", keyAlias)
        command += listOf("--out", output.path, input.path)

        // Line 1: the keystore password, read by the runner. The rest is the
        // APK itself, which `sign` reads from its standard input.
        val (code, tool_out) = exec(command, "$password\n".toByteArray() + kept.bytes)
        if (code != 0) {
            runCatching { java.nio.file.Files.deleteIfExists(output.toPath()) }
            // The password is removed from the tool's output so it
            // cannot reach the terminal.
            val reason = tool_out.takeIf { it.isNotBlank() }
                ?.let { " It said: ${it.trim().take(400).replace(password, "")}" }
                ?: ""
            say("apksigner did not sign (exit $code).$reason")
            return 1
        }

        // Verify, and report the signing-certificate fingerprint.
        val (vcode, vout) = exec(listOf(tool.path, "verify", "--print-certs", output.path), null)
        val fingerprint = Regex("""certificate SHA-256 digest: *([0-9a-fA-F]{64})""")
            .find(vout)?.groupValues?.get(1)?.lowercase()
        if (vcode != 0 || fingerprint == null) {
            say("$outApk was written but apksigner could not verify it.")
            return 1
        }
        err.println("$outApk: signed")
        out.write("Certificate SHA-256: $fingerprint\n".toByteArray())
        out.flush()
        return 0
    }

    /**
     * The apksigner to run, or null.
     *
     * Resolution order: the explicit flag, $APKSIGNER, PATH, then the
     * Android SDK found through $ANDROID_HOME / $ANDROID_SDK_ROOT
     * (its highest build-tools wins).
     */
    private fun findApksigner(flag: String?): java.io.File? {
        fun usable(f: java.io.File) = f.isFile && f.canExecute()

        flag?.let { return java.io.File(it).takeIf(::usable) }
        env["APKSIGNER"]?.takeIf { it.isNotBlank() }
            ?.let { return java.io.File(it).takeIf(::usable) }

        env["PATH"]?.split(java.io.File.pathSeparatorChar)
            ?.filter { it.isNotEmpty() }
            ?.map { java.io.File(it, "apksigner") }
            ?.firstOrNull(::usable)
            ?.let { return it }

        for (key in listOf("ANDROID_HOME", "ANDROID_SDK_ROOT")) {
            val sdk = env[key]?.takeIf { it.isNotBlank() } ?: continue
            val tools = java.io.File(sdk, "build-tools").listFiles()
                ?.filter { it.isDirectory }
                ?.sortedWith(compareBy<java.io.File> {
                    // Highest version first; the name breaks ties.
                    it.name.split(*charArrayOf()).map { p -> p.toIntOrNull() ?: 0 }
                        .let { parts -> parts + List(4) { 0 } }
                        .take(4)
                        .fold(0L) { acc, n -> acc * 1000 + n }
                }.thenBy { it.name })
                ?.reversed()
            tools?.map { java.io.File(it, "apksigner") }
                ?.firstOrNull(::usable)
                ?.let { return it }
        }
        return null
    }

    /** Runs a command, feeds it [stdin] and returns its exit code and
     *  its combined output. */
    private fun exec(
        command: List<String>,
        stdin: ByteArray?,
    ): Pair<Int, String> {
        val child = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        val tool_out = java.io.ByteArrayOutputStream()
        val pump = Thread { child.inputStream.copyTo(tool_out) }.apply {
            isDaemon = true
            start()
        }
        // A program that stops reading closes its side early. The exit
        // code decides, so that is not a failure here.
        try {
            child.outputStream.use { stdin?.let(it::write) }
        } catch (_: IOException) {
        }
        val code = child.waitFor()
        pump.join()
        return code to tool_out.toString(Charsets.UTF_8)
    }

    /** The item called [name], read from the server, or null and an exit code. */
    private fun item(c: Ctx, name: String): Pair<MachineItem?, Int> {
        val entry = c.index.find(name) ?: run {
            say("not in this machine's folder")
            return null to 1
        }
        return try {
            c.client.read(entry.id) {
                err.println("Waiting for your Allow in LibreVault (2 minutes)…")
            } to 0
        } catch (e: Exception) {
            null to fail(e)
        }
    }

    private fun list(): Int {
        val (ctx, code) = open()
        ctx ?: return code
        for (e in ctx.index.items) out.write("${e.name}\n".toByteArray())
        out.flush()
        return 0
    }

    private fun get(name: String, field: String): Int {
        // A secret is not written to a terminal. Checked before anything
        // is read from the server.
        if (stdoutIsTerminal) {
            say("A secret is never put on a screen. Pipe it to the program that needs it: librevault get NAME | PROGRAM")
            return 1
        }
        val (ctx, code) = open()
        ctx ?: return code

        val (vaultItem, code1) = item(ctx, name)
        vaultItem ?: return code1

        val value = when (field) {
            "password" -> vaultItem.password
            "username" -> vaultItem.username
            "note" -> vaultItem.note
            else -> vaultItem.fields[field] ?: run {
                say("That item has no field called $field.")
                return 1
            }
        }
        // No trailing newline added: this is a value, and a program
        // reading it must get exactly what was set.
        out.write(value.toByteArray())
        out.flush()
        return 0
    }

    private fun getFile(name: String, outPath: String): Int {
        val output = java.io.File(outPath).toPath()

        // Before anything is read from the server: a path that will be
        // refused must cost nothing.
        if (java.nio.file.Files.exists(output, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            say("$outPath already exists. Nothing was written.")
            return 1
        }

        val (ctx, code) = open()
        ctx ?: return code
        val (vaultItem, code1) = item(ctx, name)
        vaultItem ?: return code1
        val kept = keptFile(vaultItem) ?: return 1

        // A second writer fails.
        try {
            try {
                java.nio.file.Files.createFile(
                    output,
                    java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                        java.nio.file.attribute.PosixFilePermissions.fromString(""),
                    ),
                )
            } catch (_: java.nio.file.FileAlreadyExistsException) {
                // Created between the check and here. Do not touch it.
                say("$outPath already exists. Nothing was written.")
                return 1
            }
            try {
                java.nio.file.Files.write(output, kept.bytes)
            } catch (e: Exception) {
                // A partial file must not be left behind.
                runCatching { java.nio.file.Files.deleteIfExists(output) }
                throw e
            }
        } catch (e: Exception) {
            say("Could not write $outPath.")
            return 1
        }

        // A status line: it goes to stderr.
        err.println("$outPath: written (${kept.bytes.size} bytes, sha256 ${kept.sha256.lowercase()})")
        return 0
    }

    /**
     * The file kept in the item's note, checked against its SHA-256 and
     * size, or null after saying why not.
     */
    private fun keptFile(item: MachineItem): FileNote.Kept? {
        val kept = try {
            FileNote.parse(item.note)
        } catch (_: IllegalArgumentException) {
            say("That kept file is damaged. Nothing was written.")
            return null
        }
        if (kept == null) {
            say("That item is not a file kept with save-file.")
            return null
        }
        if (!kept.matches()) {
            say("The kept file does not match its SHA-256 or size. Nothing was written.")
            return null
        }
        return kept
    }

    /** The SHA-256 of [b], formatted byte by byte. */
    private fun sha(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { String.format("", it) }

    private fun usage(message: String): Int {
        say(message)
        err.println("Run librevault help for the commands.")
        return 2
    }

    private class Ctx(val client: MachineClient, val index: MachineIndex)

    private fun open(): Pair<Ctx?, Int> {
        val state = store.load() ?: return null to notPaired()
        val client = MachineClient(state, httpFor(state.server, state.pin), sleep, clock)
        return try {
            val index = client.index().second
            if (index == null) {
                say("LibreVault has not given this machine its folder yet. Open LibreVault and try again.")
                null to 1
            } else {
                Ctx(client, index) to 0
            }
        } catch (e: Exception) {
            null to fail(e)
        }
    }

    private fun pair(link_text: String): Int {
        val link = MachinePairLink.parse(link_text)
            ?: return usage("That is not a LibreVault machine link. Copy the whole line LibreVault shows.")
        if (store.load() != null) {
            say("This machine is already paired. Run librevault machine forget first.")
            return 1
        }
        // Plain http is allowed only to a private host.
        val https = link.server.startsWith("https://")
        val host = runCatching { java.net.URI(link.server).host }.getOrNull().orEmpty()
        if (!https && !isPrivateHost(host)) {
            say("Refusing to pair over plain http to $host: it is not a private (home, VPN or local) address. Use the https link.")
            return 1
        }

        val keys = MachineKeys.generate()
        val (machine, name, mode) = try {
            MachineClient.redeem(httpFor(link.server, if (https) link.pin else null), link, keys)
        } catch (e: MachineRefused) {
            say(e.message ?: "The server refused.")
            return 1
        } catch (e: IOException) {
            say("The server could not be reached (${e.javaClass.simpleName}). Nothing was paired.")
            return 4
        }

        // Keys first: if they cannot be kept they must not be used.
        try {
            store.save(
                MachineState(
                    machine,
                    link.server,
                    link.pin,
                    name,
                    keys,
                ),
            )
        } catch (e: Exception) {
            say("The keys could not be saved here. Nothing was paired.")
            return 1
        }

        // The fingerprint goes to stdout, to be compared with LibreVault.
        out.write(
            (
                "Paired as \"$name\" (${modeWords(mode)}).\n" +
                    "Fingerprint: ${keys.fingerprint}\n" +
                    "Check that LibreVault shows the same words, then press Yes there.\n"
                ).toByteArray(),
        )
        out.flush()
        return 0
    }

    private fun modeWords(mode: String) =
        if (mode == "allow") "Allow" else "Ask me first"

    private fun status(): Int {
        val state = store.load() ?: return notPaired()
        val reads = try {
            val s = MachineClient(state, httpFor(state.server, state.pin), sleep, clock).index()
            modeWords(s.first)
        } catch (e: MachineRefused) {
            if (e.code == "removed") "removed in LibreVault" else "refused: ${e.message}"
        } catch (e: IOException) {
            "server not reached"
        } catch (e: MachineLockError) {
            "unknown"
        }
        out.write(
            (
                "Paired as \"${state.name}\"\n" +
                    "Server: ${state.server}\n" +
                    "Reads: $reads\n" +
                    "Fingerprint: ${state.keys.fingerprint}\n"
                ).toByteArray(),
        )
        out.flush()
        return 0
    }

    private fun forget(): Int {
        if (store.load() == null) {
            out.write("This machine is not paired. Nothing to forget.\n".toByteArray())
            out.flush()
            return 0
        }
        store.forget()
        out.write(
            (
                "This machine's keys are deleted here. Reads stop for good only " +
                    "when you press Remove for it in LibreVault.\n"
                ).toByteArray(),
        )
        out.flush()
        return 0
    }

    private fun notPaired(): Int {
        say("This machine is not paired. Run: librevault machine pair '<link from LibreVault>'")
        return 3
    }

    private fun fail(e: Exception): Int = when (e) {
        is MachineRefused -> {
            val msg = when (e.code) {
                "not_in_folder" -> NOT_IN_FOLDER
                "removed" -> "This machine was removed in LibreVault. Run librevault machine forget."
                else -> e.message ?: "Refused."
            }
            say(msg)
            // "expired" has its own exit code.
            if (e.code == "expired") 5 else 1
        }
        is MachineLockError ->
            // Not the server's message: that answer is not trusted.
            "The server's answer was not for this machine, or was changed. Nothing was used.".also(::say).let { 1 }
        is IOException -> "The server could not be reached: ${e.message ?: e.javaClass.simpleName}".also(::say).let { 4 }
        else -> "Could not read: ${e.javaClass.simpleName}".also(::say).let { 1 }
    }

    private fun say(message: String) {
        err.println("librevault: $message")
    }

    companion object {
        /** Said when a name is not in this machine's folder. */
        const val NOT_IN_FOLDER = "not in this machine's folder"

        /** The top-level commands. */
        val COMMANDS = setOf("machine", "list", "get", "get-file", "sign-apk")

        /**
         * Whether a host may be paired over plain http: localhost, and
         * private, loopback or link-local addresses.
         */
        fun isPrivateHost(host: String): Boolean {
            val h = host.trim(*charArrayOf()).lowercase()
            if (h == "localhost") return true
            Regex("").matchEntire(h)?.let { m ->
                val octets = m.groupValues.drop(1).map { it.toInt() }
                if (octets.any { it > 255 }) {
                    return false
                }
                val (a, b) = octets
                return a == 10 || a == 127 ||
                    (a == 172 && b in 16..31) ||
                    (a == 192 && b == 168) ||
                    (a == 100 && b in 64..127) ||
                    (a == 169 && b == 254)
            }
            return if (':' in h) isPrivateIpv6(h) else false
        }

        /** Loopback, link-local (fe80::/10) or unique local (fc00::/7). */
        private fun isPrivateIpv6(literal: String): Boolean {
            val address = runCatching { java.net.InetAddress.getByName(literal) }.getOrNull()
            if (address !is java.net.Inet6Address) return false
            return address.isLoopbackAddress || address.isLinkLocalAddress ||
                (address.address[0].toInt() and 0xfe) == 0xfc
        }
    }
}
