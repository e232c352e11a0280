package org.zalvotix.vault.ui

import java.io.File
import java.io.PrintStream
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import org.zalvotix.vault.core.FileNote

/**
 * The `librevault` command: sends one request to the running app and reports
 * how it went.
 */
class CliRunner(
    /** One request out, one answer back; null when there was nothing to talk to. */
    private val send: (request: String) -> String?,
    /** Reads standard input. */
    private val stdin: () -> String,
    private val out: PrintStream,
    private val err: PrintStream,
    /** Whether stdout is a terminal; a fresh password is never written there. */
    private val stdoutIsTerminal: Boolean,
    /** Whether stdin is a terminal. Then an import asks for its secret with a
     *  hidden prompt, and an SSH key has to come from a file. */
    private val stdinIsTerminal: Boolean,
    /** Reads a line with echo off, the way a password prompt does. Null when the
     *  platform cannot. */
    private val readHidden: (prompt: String) -> String? = { null },
    /** Reads a file as text, for reading an SSH key to import. */
    private val readFile: (path: String) -> String = { File(it).readText() },
    /** Reads a file's raw bytes, for keeping any file as a note. */
    private val readBytes: (path: String) -> ByteArray = { File(it).readBytes() },
    /** Removes a file; true when it is gone. */
    private val deleteFile: (path: String) -> Boolean = { File(it).delete() },
    /** Where the app's SSH agent socket is, or null when there is no runtime
     *  folder to find it in. */
    private val agentPath: () -> String? = { null },
) {
    /** Runs a command and returns the exit code. */
    fun run(args: List<String>): Int {
        // Null when the key is absent, holds an object or array, or is JSON null, so every
        // optional field below can be skipped with one ?.let.
        fun JsonObject.field(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull

        // Each branch either builds the request body or returns its exit code at once: 0 done, 1
        // failed, 2 bad use, 3 vault locked or missing, 4 nothing to talk to.
        val command = CliArgs.parse(args)
        val body = when (command) {
            is CliCommand.Help -> {
                out.println(CliArgs.USAGE)
                return 0
            }
            is CliCommand.Bad -> {
                err.println("librevault: ${command.why}")
                err.println("Run librevault help for the commands.")
                return 2
            }
            is CliCommand.Agent -> {
                val path = agentPath()
                if (path == null) {
                    err.println(
                        "librevault: no runtime folder (XDG_RUNTIME_DIR) to find LibreVault's agent in.",
                    )
                    return 4
                }
                // Single-quoted so the path arrives verbatim; a quote in it is escaped.
                out.println("SSH_AUTH_SOCK='${path.replace("'", "'\\''")}'; export SSH_AUTH_SOCK;")
                return 0
            }
            is CliCommand.New -> {
                // Refused before anything is sent, so no password is made and saved only to be
                // withheld.
                if (command.pipe && stdoutIsTerminal) {
                    err.println(
                        "librevault: --pipe hands the password to another program, not to a terminal. " +
                            "Pipe it: librevault new NAME --pipe | PROGRAM",
                    )
                    return 2
                }
                buildJsonObject {
                    put("v", CliWire.V)
                    put("op", CliWire.OP_NEW)
                    put("name", command.name)
                    put("user", command.user)
                    put("host", command.host)
                    put("length", command.length)
                    put("pipe", command.pipe)
                }
            }
            is CliCommand.Import -> {
                // The secret is the one thing that must never sit in the command
                // line: that text ends up in shell history and in `ps`.
                val secret = try {
                    if (stdinIsTerminal) {
                        // Null means echo cannot be turned off; the secret is then refused rather
                        // than read visibly.
                        val line = readHidden("Password for ${command.name} (not shown): ")
                        if (line == null) {
                            err.println("librevault: pipe the secret in: librevault import-login NAME < file")
                            return 2
                        }
                        // A hidden prompt gives no username, so only the one from the command line
                        // can be sent.
                        ReadSecret(line, "")
                    } else {
                        SecretInput.read(stdin())
                    }
                } catch (e: IllegalArgumentException) {
                    // Reading the secret reports a bad one as IllegalArgumentException; its
                    // message is shown as is.
                    err.println("librevault: ${e.message}")
                    return 1
                }
                buildJsonObject {
                    put("v", CliWire.V)
                    put("op", CliWire.OP_IMPORT)
                    put("name", command.name)
                    // The user given on the command line wins over one read with the secret.
                    put("user", command.user.ifEmpty { secret.username })
                    put("host", command.host)
                    put("secret", secret.secret)
                }
            }
            is CliCommand.SshNew -> buildJsonObject {
                put("v", CliWire.V)
                put("op", CliWire.OP_SSH_NEW)
                put("name", command.name)
            }
            is CliCommand.Info -> buildJsonObject {
                put("v", CliWire.V)
                put("op", CliWire.OP_INFO)
                put("name", command.name)
            }
            is CliCommand.SshImport -> {
                val key = try {
                    // A named file always wins; stdin is read only when it is not a terminal,
                    // which would otherwise wait for typing.
                    command.file?.let { readFile(it) } ?: run {
                        if (stdinIsTerminal) {
                            err.println(
                                "librevault: give the key FILE, or pipe it in: librevault ssh-key import NAME < FILE",
                            )
                            return 2
                        }
                        stdin()
                    }
                } catch (e: Exception) {
                    err.println("librevault: could not read ${command.file}.")
                    return 1
                }
                buildJsonObject {
                    put("v", CliWire.V)
                    put("op", CliWire.OP_SSH_IMPORT)
                    put("name", command.name)
                    put("secret", key)
                }
            }
            is CliCommand.SaveFile -> {
                val path = File(command.file)
                // Checked first so a folder gets its own message instead of a generic read
                // failure.
                if (path.isDirectory) {
                    err.println("librevault: ${command.file} is a folder, not a file.")
                    return 1
                }
                val bytes = try {
                    readBytes(command.file)
                } catch (e: Exception) {
                    err.println("librevault: could not read ${command.file}.")
                    return 1
                }
                // Checked before sending.
                if (bytes.size > FileNote.MAX_BYTES) {
                    err.println(
                        "librevault: ${command.file} is too big to keep as a note (${bytes.size} bytes;" +
                            " about ${FileNote.MAX_BYTES} bytes at most).",
                    )
                    return 1
                }
                buildJsonObject {
                    put("v", CliWire.V)
                    put("op", CliWire.OP_FILE)
                    put("name", command.name)
                    // Only the base name travels; the folders in the given path are not sent.
                    put("file", path.name)
                    // Base64 grows the data by a third: 6000 bytes go out as 8000 characters.
                    put("secret", Base64.getEncoder().encodeToString(bytes))
                }
            }
        }
        // Vault, folder, kind and replace are added only when asked for, so a
        // plain request stays as it was.
        val request = if (command is CliCommand.Saves && (
                command.vault.isNotEmpty() || command.folder.isNotEmpty() ||
                    command.kind.isNotEmpty() || command.replace)
        ) {
            // Map plus: a key in the second object would replace the same key in body.
            JsonObject(body + buildJsonObject {
                if (command.vault.isNotEmpty()) put("vault", command.vault)
                if (command.folder.isNotEmpty()) put("folder", command.folder)
                if (command.kind.isNotEmpty()) put("kind", command.kind)
                if (command.replace) put("replace", true)
            })
        } else {
            body
        }

        // Null means no app answered, the same exit 4 as having no socket to look for.
        val reply = send(request.toString()) ?: run {
            err.println(
                "librevault: LibreVault isn't running. Start it (it sits in the tray), unlock it and run this again.",
            )
            return 4
        }

        val fields = try {
            Json.parseToJsonElement(reply).jsonObject
        } catch (e: Exception) {
            err.println("librevault: LibreVault's answer wasn't understood.")
            return 1
        }
        // A missing or non-boolean "ok" counts as failure, never as success.
        if ((fields["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            err.println("librevault: ${fields.field("message") ?: "Not saved."}")
            // A locked vault or no vault at all exits with 3, anything else with 1.
            return when (fields.field("error")) {
                CliWire.E_LOCKED, CliWire.E_NO_VAULT -> 3
                else -> 1
            }
        }

        if (command is CliCommand.Info) {
            if (command.json) {
                // The app's answer without the envelope's "ok".
                out.println(JsonObject(fields - "ok").toString())
                return 0
            }
            // Fixed order; fields the answer lacks are left out rather than printed empty.
            listOf("name", "vault", "folder", "kind", "type", "changed").forEach { key ->
                fields.field(key)?.let { out.println("$key: $it") }
            }
            // Who saved it, in words.
            fields.field("by")?.let {
                val label = when (it) {
                    "app" -> "the ZalvoTix app"
                    "tool" -> {
                        // The seat is shown in parentheses only when the answer names one.
                        val who = fields.field("who")?.let { seat -> " ($seat)" } ?: ""
                        "the librevault command$who"
                    }
                    else -> "LibreVault, another device or another program"
                }
                out.println("by: $label")
            }
            fields.field("fingerprint")?.let { out.println("fingerprint: $it") }
            if ((fields["waiting"] as? JsonPrimitive)?.booleanOrNull == true) {
                out.println("waiting: not on the server yet")
            }
            return 0
        }

        val saved = fields.field("saved") ?: ""
        val replaced = (fields["replaced"] as? JsonPrimitive)?.booleanOrNull == true
        // With where "Personal", folder "Work" and folderMade true this is "Personal / Work (new
        // folder)"; without a folder it is just "Personal".
        val location = (fields.field("where") ?: "") +
            fields.field("folder")?.let { folder ->
                val made =
                    (fields["folderMade"] as? JsonPrimitive)?.booleanOrNull == true
                " / $folder" + if (made) " (new folder)" else ""
            }.orEmpty()
        // Said on stderr, where it stays out of what a script captures.
        fields.field("folderMissed")?.let {
            err.println(
                "librevault: the folder \"$it\" could not be made now" +
                    " (the server didn't answer), so it was saved in no folder.",
            )
        }
        val waiting = (fields["waiting"] as? JsonPrimitive)?.booleanOrNull == true
        val how = if (replaced) "replaced" else "saved"
        // So a save named mail reads "mail: saved in Personal / Work (new folder)".
        val place = "in $location" + if (waiting) " (waiting to reach the server)" else ""

        when (command) {
            is CliCommand.New -> if (command.pipe) {
                // The one place this prints a credential: only the password goes
                // to stdout, the report to stderr; a terminal was refused above.
                val secret = fields.field("secret") ?: run {
                    err.println("librevault: saved, but no password came back to hand on.")
                    return 1
                }
                // print with "\n" rather than println, so the line end is the same on every
                // platform; user admin gives "admin:SECRET".
                out.print("${if (command.user.isEmpty()) "" else "${command.user}:"}$secret\n")
                // Flushed so the password is out before the report reaches stderr.
                out.flush()
                err.println("$saved: $how $place")
            } else {
                out.println("$saved: $how $place")
            }
            is CliCommand.SshNew, is CliCommand.SshImport -> {
                // The public key alone on stdout, so it copies and pipes; what
                // was saved goes to stderr.
                out.println(fields.field("publicKey") ?: "")
                err.println("$saved: $how $place")
                // Removed only after the app confirmed the save and only when the key came from a
                // file; stdin is never deleted.
                if (command is CliCommand.SshImport && command.delete && command.file != null) {
                    if (!deleteFile(command.file)) {
                        err.println("librevault: saved, but ${command.file} could not be removed.")
                        // The key is saved, yet the run exits 1 so a script sees the copy left
                        // behind.
                        return 1
                    }
                    err.println("Removed ${command.file}.")
                }
            }

            is CliCommand.SaveFile -> out.println("$saved: $how $place")

            is CliCommand.Import -> out.println("$saved: $how $place")
            is CliCommand.Saves -> out.println("$saved: $how $place")
            is CliCommand.Info, is CliCommand.Agent, is CliCommand.Help, is CliCommand.Bad -> Unit
        }
        return 0
    }
}
