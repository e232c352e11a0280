/*
 * Answers one JSON request line from a command-line tool with a JSON reply string: either success
 * fields or an error made by CliWire.error. handle checks the request's fields in a fixed order
 * and returns at the first bad one. It then asks the port whether a vault exists, is unlocked and
 * has a save target, and asks the user unless a ten-minute grant is active. Only after that does
 * it build a VaultItem and store it, or merge it into an existing one. The "info" op branches off
 * to info, which reports metadata and puts no secret in its reply. grants is shared state: it is
 * cleared when the vault is missing or locked, and granted by a TEN_MINUTES answer.
 */
package org.zalvotix.vault.ui

import java.security.NoSuchAlgorithmException
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.app.ServerKey
import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.FileNote
import org.zalvotix.vault.core.Generator
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem

/**
 * Answers one request brought by the CLI: parse it, validate it, make or
 * generate the secret, save and audit through its port.
 */
class CliHandler(
    private val port: CliPort,
    private val grants: CliGrants,
    /** Makes a password of the given length. */
    private val makePassword: (Int) -> String = { n ->
        Generator.characters(n, symbols = true)
    },
) {

    // who names the calling program in prompts, audit lines and messages. Every refusal returns
    // early through fail, so nothing is stored or audited unless the method reaches its end.
    @Throws(NoSuchAlgorithmException::class)
    fun handle(line: String, who: String): String {
        // The length is checked before parsing, so an oversized line is never parsed at all.
        if (line.length > 65536) return fail("bad-request", "That request is too long.")
        val req = try {
            // Malformed JSON and valid JSON that is not an object both throw here and give the
            // same reply.
            Json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            return fail("bad-request", "That request wasn't understood.")
        }

        // The ops used below are new, import, sshnew, sshimport, file and info; any op outside
        // CliWire.OPS is refused.
        val op = req.str("op")?.takeIf { it in CliWire.OPS }
            ?: return fail(
                "bad-request",
                "LibreVault only saves: new, import-login, ssh-key new and ssh-key import (and info, which never shows a secret).",
            )
        // A null from cleanField rejects the request; the name must also stay non-empty after
        // cleaning.
        val entryName = cleanField(req.str("name"), 120)?.takeIf { it.isNotEmpty() }
            ?: return fail("bad-request", "Give the entry a name (up to 120 characters).")
        // user and host are optional: a missing one becomes an empty string, which passes, and a
        // host that contains a space is refused.
        val username = cleanField(req.str("user").orEmpty(), 200)
            ?: return fail("bad-request", "That user name can't be used.")
        val uri = cleanField(req.str("host").orEmpty(), 500)?.takeIf { ' ' !in it }
            ?: return fail("bad-request", "That host can't be used.")
        val rawVault = req.str("vault")
        val rawFolder = req.str("folder")
        // A missing vault means no particular vault is named, but one sent as a string that cleans
        // to empty is refused. For example, {"vault": ""} fails, while leaving the key out passes
        // with an empty name.
        val vaultName = cleanField(rawVault.orEmpty(), 200)?.takeIf { it.isNotEmpty() || rawVault == null }
            ?: return fail("bad-request", "That vault name can't be used.")
        val folderName = cleanField(rawFolder.orEmpty(), 200)?.takeIf { it.isNotEmpty() || rawFolder == null }
            ?: return fail("bad-request", "That folder name can't be used.")
        // A missing or non-boolean value falls back to false.
        val pipe = req.boolOr("pipe", false)
        val replace = req.boolOr("replace", false)

        val kindWord = req.str("kind")
        // An unknown kind word returns from handle itself, out of the let.
        val kind = kindWord?.let {
            CliKind.of(it) ?: return fail("bad-request", "--kind is one of ${CliKind.WORDS}.")
        }
        if (kind != null) {
            // Password kinds go only with new and import, key kinds only with sshnew and
            // sshimport, and info accepts any kind. The file op matches no branch, so it never
            // takes a kind.
            val ok = when (op) {
                "new", "import" -> !kind.isKey
                "sshnew", "sshimport" -> kind.isKey
                "info" -> true
                else -> false
            }
            if (!ok) {
                val which = if (kind.isKey) " is an SSH key: use ssh-key import." else " is a password: use import-login or new."
                return fail("bad-request", "--kind=${kind.code}$which")
            }
            // An entry with a kind is looked up and stored through the kind alone, so a folder is
            // refused.
            if (folderName.isNotEmpty()) {
                return fail(
                    "bad-request",
                    "A --kind entry lives in its server's own place (the folder Server access); leave --folder out.",
                )
            }
        }

        // A missing length defaults to 24 and is checked only for new. For example, 11 and 129 are
        // refused, while 12 through 128 pass.
        val length = req.int("length") ?: 24
        if (op == "new") {
            if (length < 12) return fail("bad-request", "A password must be at least 12 characters.")
            if (length > 128) return fail("bad-request", "A password can be at most 128 characters.")
            // With pipe the reply carries the generated secret, and per the message it is handed
            // on as user:password, so a colon in the user name would make that pair ambiguous.
            if (pipe && ':' in username) return fail("bad-request", "A user name with a colon can't be handed on as user:password.")
        }

        val pasted = req.str("secret")
        // An imported login needs a secret of 1 to 4096 characters.
        if (op == "import" && (pasted.isNullOrEmpty() || pasted.length > 4096)) {
            return fail("bad-request", "Nothing to save: the secret was empty or too long.")
        }
        // A pasted key is parsed before any vault check or prompt, so a bad key fails without
        // asking the user. parsed stays null for every other op, which later makes sshnew generate
        // a fresh key.
        val parsed = if (op == "sshimport") {
            if (pasted.isNullOrEmpty() || pasted.length > 16384) {
                return fail("bad-request", "Nothing to save: the key file was empty or too long.")
            }
            try {
                AgentKeys.parse(pasted)
            } catch (e: AgentKeys.Refused) {
                return fail("bad-request", e.message ?: "That key can't be used.")
            }
        } else {
            null
        }

        // For the file op the secret field carries Base64 content, and the file name must not
        // contain a slash. A null from FileNote.make is reported as too big.
        val note = if (op == "file") {
            val file = cleanField(req.str("file"), 200)
                ?.takeIf { it.isNotEmpty() && '/' !in it }
                ?: return fail("bad-request", "Give the file's name (without its folder).")
            val bytes = try {
                Base64.getDecoder().decode(pasted.orEmpty())
            } catch (e: IllegalArgumentException) {
                return fail("bad-request", "The file's content wasn't understood.")
            }
            if (bytes.isEmpty()) return fail("bad-request", "Nothing to save: the file is empty.")
            FileNote.make(file, bytes)
                ?: return fail(
                    "bad-request",
                    "That file is too big to keep as a note (${bytes.size} bytes; about ${FileNote.MAX_BYTES} bytes at most).",
                )
        } else {
            null
        }

        // tick runs before hasVault and unlocked are read.
        port.tick()
        if (!port.hasVault) {
            // The grant is dropped whenever the vault is missing or locked, so the next request
            // after setup or unlock asks again.
            grants.clear()
            return fail("no-vault", "LibreVault isn't set up yet. Open it and set it up, then run this again.")
        }
        if (!port.unlocked) {
            grants.clear()
            return fail("locked", "LibreVault is locked. Unlock it and run this again.")
        }

        // An empty vault name becomes null, and port.target(null) picks its own target; a null
        // place then means nothing is open.
        val want = vaultName.takeIf { it.isNotEmpty() }
        val place = port.target(want) ?: return if (want == null) {
            fail(
                "no-target",
                "No vault is open to save into yet. Wait until LibreVault has opened your vaults, then run this again.",
            )
        } else {
            // For a named vault that is not open, the reply lists the open vault names in quotes,
            // or says none are open.
            val open = port.openVaults()
            val openNote = if (open.isEmpty()) "No vault is open yet."
            else "Open vaults: " + open.joinToString(", ") { "\"$it\"" } + "."
            fail("no-such-vault", "No open vault is called \"$vaultName\". $openNote")
        }
        val folder = folderName.takeIf { it.isNotEmpty() }

        // info runs after the vault checks but skips the save prompt below, because it asks its
        // own question.
        if (op == "info") return info(entryName, kind, want, folder, place, who)

        // within is the place text used in prompts, with the folder named first when one was
        // given.
        val within = folder?.let { "the folder \"$folderName\" of $place" } ?: place
        // This is the item kind used when looking up an entry by name to replace.
        val kindKind = when (op) {
            "sshnew", "sshimport" -> Kind.SSH_KEY
            "file" -> Kind.NOTE
            else -> Kind.LOGIN
        }
        // With a kind, the kind's current item is always fetched, so --replace is not needed. By
        // name, only --replace looks one up, and never for file, so a file note is always new.
        val item = when {
            kind != null -> port.kindItem(want, kind)
            replace && op != "file" -> port.namedItem(want, folder, entryName, kindKind)
            else -> null
        }
        // A key kind with no existing item can only be stored when the port knows an app id for
        // the target.
        if (kind != null && kind.isKey && item == null && port.appId(want) == null) {
            return fail(
                "not-found",
                "$place has no sign-in key in LibreVault yet, and LibreVault doesn't know its ZalvoTix id. Add the server in the ZalvoTix app first.",
            )
        }
        val what = kind?.title?.lowercase() ?: "\"$entryName\""

        // The prompt appears only when no grant is active. ONCE goes ahead without granting, and
        // TEN_MINUTES grants saves for later requests too.
        if (!grants.savesAllowed()) {
            val titleText = if (item != null) {
                "Replace " + (if (kind != null) "the $what of $place" else what) + " in LibreVault?"
            } else {
                writeTitle(op, entryName)
            }
            val message = when {
                item != null -> {
                    val into = if (kind != null) "the $what of $place" else "$what in $within"
                    val gives = if (op == "new") "a new one LibreVault makes" else "one it brings"
                    // Old logins keep their password in history, while other kinds keep it in the
                    // "Earlier value" field set further down.
                    val keeps = if (item.kind == Kind.LOGIN) {
                        "The old password stays in the entry's history."
                    } else {
                        "The old one is kept in the entry as its earlier value."
                    }
                    "A program you ran ($who) wants to replace $into with $gives. $keeps"
                }
                note != null -> "A program you ran ($who) wants to save the file ${note.file} (${note.size} bytes) as a secure note in $within."
                kind != null -> "A program you ran ($who) wants to save the $what of $place."
                else -> body(op, who, username, uri, within, pipe)
            }
            when (port.ask(titleText, message)) {
                CliAnswer.DENY -> {
                    // A refusal is audited with the entry name, while validation failures above
                    // leave no audit line.
                    port.audit("Did not save \"$entryName\": you said no ($who)")
                    return fail("denied", "Not saved: it was not allowed in LibreVault.")
                }
                CliAnswer.TEN_MINUTES -> grants.grantSaves()
                CliAnswer.ONCE -> Unit
            }
        }

        // The name clash is checked only after the prompt, and only for a new entry without a
        // kind.
        if (item == null && kind == null && port.nameInUse(entryName)) {
            return fail(
                "exists",
                "\"$entryName\" is already in LibreVault. Nothing was changed; choose another name, or add --replace.",
            )
        }

        val stamp = Changed.program(who)
        var publicKey: String? = null
        var generated: String? = null
        var map: Map<String, String> = emptyMap()
        // Each branch of this when sets the secret, and the key branch also sets publicKey and,
        // for keys without a kind, map.
        val secret = when (op) {
            "new" -> {
                val password = makePassword(length)
                generated = password
                password
            }
            "import" -> pasted!!
            "file" -> note!!.text
            else -> {
                // Either the imported key or a freshly made one.
                val key = parsed ?: AgentKeys.generate(entryName)
                // The public line is the key's public line plus its comment, or the entry name
                // when the comment is blank. For example, a blank comment and the name web1 give
                // "<publicLine> web1".
                val publicLine = listOf(
                    key.publicLine,
                    key.comment.ifBlank { entryName },
                ).joinToString(" ").trim()
                publicKey = publicLine
                val fingerprint = AgentKeys.fingerprint(key.blob)
                // A server key kind stores pem, public line and fingerprint together as one
                // encoded ServerKey. A plain SSH key instead stores its pem as the secret, with
                // the public line and fingerprint in map.
                if (kind != null && kind.isKey) {
                    ServerKey(key.pem, publicLine, fingerprint).encode()
                } else {
                    map = mapOf("publicKey" to key.publicLine, "keyFingerprint" to fingerprint)
                    key.pem
                }
            }
        }
        val item1 = when {
            kind != null -> {
                // Only ROOT stores a user name, defaulting to "root"; every other kind stores an
                // empty one.
                val user = if (kind == CliKind.ROOT) username.ifEmpty { "root" } else ""
                VaultItem("", kind.kind, kind.title, secret, user)
            }
            op == "file" -> VaultItem("", Kind.NOTE, entryName, notes = secret)
            // Keys saved this way carry AGENT_FIELD set to "1" among their system fields.
            kindKind == Kind.SSH_KEY -> VaultItem(
                "",
                Kind.SSH_KEY,
                entryName,
                secret,
                data = map,
                sys = mapOf(AGENT_FIELD to "1"),
            )
            else -> VaultItem("", Kind.LOGIN, entryName, secret, username, uri)
        }
        // A replacement keeps the existing item and takes the new secret. data comes from the new
        // item only when that is an SSH key. An empty user or host from the request keeps the old
        // value, and the host is updated only for logins.
        val stored = if (item != null) {
            val itemSave = item1
            val data = if (itemSave.kind == Kind.SSH_KEY) itemSave.data else item.data
            val user = username.ifEmpty { item.username }
            val addr = if (item.kind == Kind.LOGIN) uri.ifEmpty { item.uri } else item.uri
            var next = item.copy(secret = itemSave.secret, username = user, uri = addr, data = data)
            // Only one earlier value is kept: any older "Earlier value" field is dropped before
            // the replaced secret is added.
            if (item.kind != Kind.LOGIN && item.secret.isNotEmpty() && item.secret != itemSave.secret) {
                val kept = item.fields.filterNot { it.name == "Earlier value" }
                next = next.copy(fields = kept + CustomField("Earlier value", item.secret, 1))
            }
            // A spare key carries a reference made of the app id and the end of its fingerprint.
            if (kind == CliKind.SPARE) {
                // For example, a fingerprint ending in 9f3ab27c gives lv-ref "<app id>:9f3ab27c".
                // Without an app id or a fingerprint, no reference is set.
                port.appId(want)?.let { id ->
                    Changed.fingerprint(next)?.let { fp ->
                        next = next.withSys("lv-ref" to "$id:${fp.takeLast(8)}")
                    }
                }
            }
            // A null from replace, storeKind or store turns into the no-target failure below,
            // before any audit line is written.
            port.replace(item, Changed.stamp(next, "tool", stamp), want)
        } else {
            if (kind != null) {
                port.storeKind(kind, Changed.stamp(item1, "tool", stamp), want)
            } else {
                port.store(Changed.stamp(item1, "tool", stamp), want, folder)
            }
        } ?: return fail("no-target", "LibreVault could not save it. Nothing was changed.")

        // A replacement reports the existing entry's name, which may differ from the requested one
        // when a kind was used.
        val saved = item?.name ?: kind?.title ?: entryName
        val end = when {
            kind != null -> what
            item1.kind == Kind.SSH_KEY -> "SSH key \"$entryName\""
            item1.kind == Kind.NOTE -> "file ${note?.file} as the note \"$entryName\""
            else -> "login \"$entryName\""
        }
        // Only entries with a kind get " of <place>" added to the audit line.
        val endWhere = kind?.let { " of $place" }.orEmpty()
        val how = if (item != null) "Replaced" else "Saved"
        port.audit("$how the $end$endWhere from $who")
        return buildJsonObject {
            put("ok", true)
            put("saved", saved)
            put("where", stored.where)
            if (item != null) put("replaced", true)
            // folderMade is reported only when the stored result names a folder.
            stored.folder?.let {
                put("folder", it)
                if (stored.folderMade) put("folderMade", true)
            }
            // folderMissed echoes back the requested folder name.
            if (stored.folderMissed) put("folderMissed", folderName)
            if (stored.waiting) put("waiting", true)
            publicKey?.let { put("publicKey", it) }
            // The generated password leaves in the reply only with pipe; imported secrets never
            // do.
            generated?.let { if (pipe) put("secret", it) }
        }.toString()
    }

    // Reports an entry's name, place, folder, kind, type, last change and fingerprint, never its
    // secret. It uses the same grant and prompt answers as saving.
    private fun info(
        entryName: String,
        kind: CliKind?,
        want: String?,
        folder: String?,
        place: String,
        who: String,
    ): String {
        if (!grants.savesAllowed()) {
            val subject = kind?.let { "the ${it.title.lowercase()} of $place" }
                ?: "\"$entryName\" in $place"
            val asked = kind?.let { "the ${it.title.lowercase()}" } ?: "\"$entryName\""
            when (port.ask(
                "Let a program look up $asked?",
                "A program you ran ($who) wants to know when $subject last changed, and its fingerprint if it is an SSH key. It never sees the secret.",
            )) {
                CliAnswer.DENY -> return fail("denied", "Not shown: it was not allowed in LibreVault.")
                CliAnswer.TEN_MINUTES -> grants.grantSaves()
                CliAnswer.ONCE -> Unit
            }
        }
        val item = if (kind == null) {
            // Without a kind, every Kind is tried in its declared order and the first match wins.
            // So a name used under two kinds reports the earlier kind.
            Kind.entries.firstNotNullOfOrNull { port.namedItem(want, folder, entryName, it) }
        } else {
            port.kindItem(want, kind)
        } ?: return fail(
            "not-found",
            kind?.let { "$place has no ${it.title.lowercase()} in LibreVault." }
                ?: ("There is no \"$entryName\" in $place" + folder?.let { " / $it" }.orEmpty() + "."),
        )

        val (changedBy, changedWho) = Changed.by(item)
        val folderLabel = port.folderName(want, item.folderId)
        // The item is mapped back to a CLI kind code. A SERVER_KEY counts as SPARE only when
        // SystemNames.isSpare holds for its ref, or its name when the ref is empty. Other kinds
        // take the first CliKind with the same kind, and with no match the Kind's own code is
        // used.
        val code = CliKind.entries
            .firstOrNull { candidate ->
                candidate.kind == item.kind && (
                    item.kind != Kind.SERVER_KEY ||
                        (candidate == CliKind.SPARE) == SystemNames.isSpare(item.ref.ifEmpty { item.name })
                    )
            }
            ?.code
            ?: item.kind.code
        val changedAt = Changed.at(item)
        val fp = Changed.fingerprint(item)
        return buildJsonObject {
            put("ok", true)
            put("name", item.name)
            put("vault", place)
            folderLabel?.let { put("folder", it) }
            put("kind", code)
            put("type", item.kind.title)
            if (changedAt.isNotEmpty()) put("changed", changedAt)
            put("by", changedBy)
            if (changedWho.isNotEmpty()) put("who", changedWho)
            if (fp != null) put("fingerprint", fp)
            // isLocal is reported as waiting, the same flag a save returns.
            if (item.isLocal) put("waiting", true)
        }.toString()
    }

    // This title is used only when no existing item is being replaced.
    private fun writeTitle(op: String, entryName: String): String =
        when (op) {
            "file" -> "Save the file \"$entryName\" to LibreVault?"
            "sshnew", "sshimport" -> "Save the SSH key \"$entryName\" to LibreVault?"
            else -> "Save \"$entryName\" to LibreVault?"
        }

    // Builds the prompt text for an op with no existing item, file note or kind. For example, user
    // admin and host db1 give ", with the user name admin, for db1".
    private fun body(op: String, app: String, username: String, uri: String, within: String, pipe: Boolean): String {
        val extras = buildList {
            if (username.isNotEmpty()) add("the user name $username")
            if (uri.isNotEmpty()) add("for $uri")
        }.joinToString(", ")
        val suffix = if (extras.isEmpty()) "" else ", with $extras"
        return when (op) {
            "import" -> "A program you ran ($app) wants to save a login it already has$suffix in $within."
            "sshnew" -> "A program you ran ($app) wants LibreVault to make a new SSH key and keep it in $within. Only the public key is shown."
            "new" -> {
                val tail = if (pipe) {
                    "LibreVault makes the password and hands it once to the program it is piped into."
                } else {
                    "LibreVault makes the password; the program does not see it."
                }
                "A program you ran ($app) wants to save a new login$suffix in $within. $tail"
            }
            else -> "A program you ran ($app) wants to bring an SSH key into $within."
        }
    }

    private fun fail(code: String, message: String): String = CliWire.error(code, message)

    // Only JSON strings count, so {"name": 5} reads as missing.
    private fun JsonObject.str(name: String): String? = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    // A non-boolean value such as "yes" falls back instead of failing.
    private fun JsonObject.boolOr(name: String, fallback: Boolean): Boolean = (get(name) as? JsonPrimitive)?.booleanOrNull ?: fallback

    // A value that is not an integer, such as 12.5, reads as null, so length then falls back to
    // 24.
    private fun JsonObject.int(name: String): Int? = (get(name) as? JsonPrimitive)?.intOrNull

    companion object {
        /** System field that marks an SSH key saved through the CLI. */
        const val AGENT_FIELD = "lv-agent"
    }
}
