/*
 * Links each server to a sub-account on a storage box through the provider API, then sets that
 * sub-account up as a backup location on the server by running shell scripts over SSH. Per-server
 * Compose state maps keyed by server id drive the screen. The busy map doubles as a per-server
 * lock: refresh and every write action check it before starting and clear it in a finally block.
 * refresh reads the boxes and sub-accounts, then readRemote asks the server itself. useForBackups
 * creates or updates the sub-account, stores the login, applies a password location and then tries
 * to switch to key sign-in. resetPassword, removeFromServer and deleteSubaccount work from the
 * BoxLink that refresh or useForBackups left in links, and runBulk drives useForBackups over many
 * servers one after another.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageBoxApi
import org.zalvotix.admin.storagebox.StorageBoxFailure
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount
import java.util.Locale

/**
 * The storage-box screen: links each server to its own sub-account on a
 * Hetzner storage box and sets it up as that server's backup location.
 */
class StorageBoxHub(private val c: Controller) {

    /**
     * Last known BoxLink per server id: the sub-account, its box, what the server reported and
     * when it was read. Each action replaces the whole entry rather than editing it.
     */
    val links = mutableStateMapOf<String, BoxLink>()
    /**
     * Current action text per server id. While an entry is present, refresh returns early and the
     * write actions refuse to start.
     */
    val busy = mutableStateMapOf<String, String>()
    /**
     * Success message from the last action per server id, cleared when a new action starts.
     */
    val notes = mutableStateMapOf<String, String>()
    /**
     * Progress history appended by step. Only useForBackups resets it.
     */
    val steps = mutableStateMapOf<String, List<String>>()

    /** Show what is happening now and keep it in the server's step list. */
    internal fun step(s: Server, text: String) {
        // step also writes busy, so any caller marks the server busy and must clear busy itself,
        // which the callers do in their finally blocks.
        busy[s.id] = text
        steps[s.id] = (steps[s.id] ?: emptyList()) + text
    }

    /** Our own login record per server, inside the company secrets payload. */
    private fun keepLogin(s: Server, sub: SubAccount, password: String, key: Boolean = keyed(s)) {
        // Stored under "storagebox:" plus the server id. The key flag defaults to the current
        // stored value, so a password change keeps key sign-in if it was on.
        val doc = buildJsonObject {
            put("username", sub.username)
            put("host", sub.host)
            put("port", SSH_PORT)
            put("home", sub.home)
            put("password", password)
            put("key", key)
        }
        // A failed save is swallowed, so it never aborts the setup that called it.
        runCatching { c.companyKeys.save("storagebox:" + s.id, doc.toString()) }
    }

    /** Whether the stored login says this server signs in with its key. */
    fun keyed(s: Server): Boolean = runCatching {
        // Returns false when there is no record, when the record is not a JSON object, when "key"
        // is missing or not a boolean, and on any read or parse error.
        val raw = c.companyKeys.get("storagebox:" + s.id) ?: return false
        (Json.parseToJsonElement(raw) as? JsonObject)?.get("key")?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)

    /** The document that `backup location apply` takes. */
    private fun locationDoc(index: Int?, sub: SubAccount, host: String, password: String, auth: String): JsonObject =
        buildJsonObject {
            // The index is present only when the server already has a location, so apply updates
            // that row instead of adding a second one.
            if (index != null) put("index", index)
            put("name", StorageBoxNames.locationName(sub.username))
            put("type", "")
            put("ssh_host", host)
            put("ssh_port", SSH_PORT)
            put("ssh_user", sub.username)
            put("ssh_path", "/zalvotix")
            put("ssh_auth", auth)
            // The password is sent even when auth is "key", so the location still carries it.
            put("ssh_pass", password)
            put("enabled", true)
            put("init", true)
        }

    private val PUBKEY = Regex("")

    /**
     * Hand the server's key to the box through install-ssh-key and switch the
     * location to it. Returns null when the key works, else why the password stays.
     */
    private suspend fun switchToKey(s: Server, sub: SubAccount, host: String, password: String): String? {
        // Without an existing location on the server there is no index to make a key for, so
        // sign-in stays on the password.
        val remote = readRemote(s) ?: return "Signing in with the password for now."
        step(s, "Making ${s.name}'s backup key\u2026")
        // First asks the server to generate a key for that location index. If no output line
        // matches PUBKEY, it asks for the existing public key instead, and the first matching line
        // wins.
        val key = c.caps.run(s, LpCli.script(arrayOf("backup", "location", "ssh-key-generate", remote.index.toString()), 60), 75)
            .out.lineSequence().map { it.trim() }.firstNotNullOfOrNull { PUBKEY.find(it)?.value }
            ?: c.caps.run(s, LpCli.script(arrayOf("backup", "location", "ssh-key-public", remote.index.toString()), 30), 45)
                .out.lineSequence().map { it.trim() }.firstNotNullOfOrNull { PUBKEY.find(it)?.value }
            ?: return "Signing in with the password for now: ${s.name} did not give its key."
        step(s, "Letting the key into the sub-account\u2026")
        /* The password reaches ssh through an askpass helper, never as an argument. */
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\npw=\$(cat <<'LP_BOX_EOF_9c1e'\n" +
            password +
            "\nLP_BOX_EOF_9c1e\n)\nd=\$(mktemp -d) || exit 1; trap 'rm -rf \"\$d\"' EXIT\nprintf '#!/bin/sh\\nprintf \"%%s\\\\n\" \"\$LP_BOX_PW\"\\n' > \"\$d/ap\"; chmod 700 \"\$d/ap\"\nprintf '%s\\n' '" +
            key +
            "' | LP_BOX_PW=\"\$pw\" SSH_ASKPASS=\"\$d/ap\" SSH_ASKPASS_REQUIRE=force DISPLAY=none timeout 40 ssh -p 23 -o BatchMode=no -o PubkeyAuthentication=no -o PreferredAuthentications=password,keyboard-interactive -o StrictHostKeyChecking=accept-new -o UserKnownHostsFile=\"\$d/kh\" " +
            sub.username + "@" + host + " install-ssh-key 2>&1\necho \"lp-key-rc=\$?\"\n"
        // The script holds the password in a quoted heredoc so the shell does not expand it, and
        // writes a temporary askpass helper that prints it from LP_BOX_PW. It forces ssh to use
        // only password sign-in on port 23 and keeps known hosts in the temporary folder, which
        // the EXIT trap deletes. It pipes the public key to the box's install-ssh-key and prints
        // the exit code as lp-key-rc.
        val installed = c.caps.run(s, script, 60)
        if (!installed.out.contains("")) return "Signing in with the password for now: the box did not take the key."
        step(s, "Switching ${s.name} to the key and testing the connection\u2026")
        // Same location index as before, only the auth changes; on success the stored login is
        // flagged as key.
        val failed = applyRemote(s, locationDoc(remote.index, sub, host, password, "key"))
        if (failed == null) {
            keepLogin(s, sub, password, true)
            return null
        }
        /* The key did not work: put the password back. */
        applyRemote(s, locationDoc(remote.index, sub, host, password, "password"))
        // The reason from applyRemote is appended so the screen shows why the key was refused.
        return "Signing in with the password for now: the key did not work ($failed)"
    }

    /** The short line for the servers list, or null when there is no outside copy. */
    fun outsideCopy(s: Server): String? {
        // With a link, the answer depends only on whether the server reported a location. Without
        // a link, it falls back to whether a login record exists, provided the key store is ready;
        // a read error counts as no record.
        val link = links[s.id]
        if (link != null) {
            if (link.remote == null) return null
        } else {
            if (!c.companyKeys.ready) return null
            if (!runCatching { c.companyKeys.get("storagebox:" + s.id) != null }.getOrDefault(false)) return null
        }
        return "Outside copy: Hetzner box"
    }

    /**
     * Filled by refresh and by runBulk from the provider's box list.
     */
    val boxes = mutableStateListOf<StorageBox>()
    /**
     * Set by refresh when the provider call fails and cleared when it succeeds.
     */
    var boxesError by mutableStateOf("")
    /**
     * True after the first refresh attempt, whether it worked or failed.
     */
    var boxesLoaded by mutableStateOf(false)

    /** The linked company account, or null when none is linked. */
    val accountKey: String? get() = c.providers.accountsOf(LINKED).firstOrNull() ?: c.providers.accountsOf(PROVIDER).firstOrNull()

    /** Whether a Hetzner account is linked. */
    val connected: Boolean get() = accountKey != null

    /** The stored company login wrapped as a talker. Null when it is missing. */
    internal fun api(): StorageCompany? {
        // Prefers the first account linked under LINKED and falls back to the first under
        // PROVIDER.
        val key = accountKey ?: return null
        // A missing or blank token gives null, so callers treat it like an unlinked account.
        val token = c.providers.stored(key)?.get("token")?.takeIf { !it.isBlank() } ?: return null
        // The base URL comes from the bases entry for PROVIDER, with a built-in default when none
        // is set.
        return StorageBoxApi(c.p.http, token, c.providers.bases[PROVIDER] ?: "https://api.hetzner.com/v1") { c.p.sleep(it) }
    }

    /** A company problem as one sentence for the screen. */
    private fun why(e: Exception): String =
        if (e is StorageBoxFailure) e.message ?: "The storage company said no."
        else "Couldn't reach the storage company. Check your internet connection and try again."

    /** Why this server can't get a storage box from here, or null when it can. */
    fun blocker(server: Server): String? {
        // Checks run in order and the first reason found is returned.
        c.serverMove.movedTag(server)?.let { return it }
        if (!connected) return "Link Hetzner first."
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        if (api() == null) return "The Hetzner token is missing from LibreVault. Link Hetzner again."
        if (!c.hasSsh(server)) return "This device can't log in to ${server.name} yet."
        // caps can be null when the server has not been probed; a null value passes the basic,
        // version and canAct checks below.
        val caps = c.caps.of(server)
        // Backup servers are caught here, before the basic and version checks, so they always get
        // BS_OWN.
        if (isBs(server)) return BS_OWN
        if (caps?.basic == true) return "${server.name} doesn't run ZalvoTix, so it can't send backups this way."
        /* Backups at the box need location apply from APPLY_NEEDS on. */
        if (caps != null && !LpCli.atLeast(caps.lpVersion ?: "0", APPLY_NEEDS)) return UPDATE_FIRST
        if (caps?.canAct == false) return caps.sudoNote ?: "This login can't run ZalvoTix commands."
        return null
    }

    fun isBs(server: Server): Boolean = c.backupServers.isBackupServer(server)

    fun kindOf(s: Server): String = if (isBs(s)) "backupserver" else "server"

    /* ---- reading ------------------------------------------------------ */

    /** Read the boxes and what this server's own box location looks like. */
    suspend fun refresh(s: Server) {
        // Returns silently without a usable token, or while another action is running on this
        // server.
        val company = api() ?: return
        if (busy[s.id] != null) return
        // Set directly rather than through step, so a refresh adds nothing to the step history.
        busy[s.id] = "Looking\u2026"
        try {
            // Provider calls run on the io context. Sub-accounts are listed box by box until one
            // is marked ours and carries this server's label; that box and sub-account become the
            // pair.
            val (list, pair) = withContext(c.p.io) {
                val found = company.boxes()
                val label = StorageBoxNames.serverLabel(s.id)
                val mine = found.firstNotNullOfOrNull { box ->
                    company.subaccounts(box.id).firstOrNull { it.ours && it.serverId == label }?.let { box to it }
                }
                found to mine
            }
            boxes.clear()
            boxes.addAll(list)
            boxesError = ""
            boxesLoaded = true
            // The server is not asked when it has moved, when there is no SSH, or when it is a
            // basic server that is not a backup server (&& binds before ||).
            val remote = if (c.serverMove.movedTo(s) != null || !c.hasSsh(s) || !isBs(s) && c.caps.of(s)?.basic == true) {
                null
            } else {
                readRemote(s)
            }
            // With no matching pair, sub and box are null while the server's own report is still
            // kept.
            links[s.id] = BoxLink(pair?.second, pair?.first, remote, c.p.now())
        } catch (e: Exception) {
            // On failure links is left as it was and boxes keeps its previous content.
            boxesError = why(e)
            boxesLoaded = true
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Parses a list row such as "[2] Storage box web1 — type=ssh, enabled=yes": group 1 is the
     * index, 2 the name, 3 the type and 4 the enabled flag.
     */
    private val LIST_ROW = Regex("^\\[(\\d+)]\\s+(.+?)\\s+[\u2014-]+\\s+type=(\\w+),\\s*enabled=(\\w+)")

    /**
     * What the server itself says about its storage-box backup location.
     *
     * A Backup Server answers LibreBackup's offsite status instead of the
     * location list.
     */
    private suspend fun readRemote(s: Server): BoxRemote? {
        // Runs offsite show through sudo -n when not root. Any unreadable JSON, an unconfigured
        // copy or a label outside this page's naming gives null.
        if (isBs(s)) {
            val obj = LpCli.json(
                c.caps.run(
                    s,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup offsite show --json 2>&1\n",
                    40,
                ).out,
            ) ?: return null
            if ((obj["configured"] as? JsonPrimitive)?.booleanOrNull != true) return null
            /* Only a copy under a name this page makes counts. */
            val label = (obj["label"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (!label.startsWith("Storage box ")) return null
            val unhealthy = (obj[""] as? JsonPrimitive)?.booleanOrNull == false
            // Index 0 is used because the offsite copy has no index. last_ok becomes the last sent
            // time, and error text is kept only when the copy is flagged unhealthy.
            return BoxRemote(
                0,
                label,
                true,
                Iso.parse((obj["last_ok"] as? JsonPrimitive)?.contentOrNull),
                if (unhealthy) (obj["error"] as? JsonPrimitive)?.contentOrNull ?: "The last copy did not finish" else null,
            )
        }
        // A regular server answers with its location list, parsed row by row with LIST_ROW.
        val out = c.caps.run(s, LpCli.script(arrayOf("backup", "location", "list"), 40), 55).out
        val row = out.lineSequence()
            .mapNotNull { LIST_ROW.find(it.trim()) }
            /* Only the rows this page names itself count. */
            .firstOrNull { it.groupValues[2].startsWith("Storage box ") && it.groupValues[3] == "" }
            ?: return null
        /* The newest archive on that location. */
        val status = c.caps.run(s, LpCli.script(arrayOf("backup", "status", "--json"), 90), 105).out
        // Missing or unreadable status JSON gives an empty app list, so sent ends up null.
        val apps = LpCli.json(status)?.get("apps") as? JsonArray ?: emptyList()
        // Only apps whose location name equals the matched row's name count, and the newest of
        // their archive times is kept. For example, apps sent at 09:00 and 11:00 give 11:00.
        val sent = apps.mapNotNull { element ->
            val app = element as? JsonObject ?: return@mapNotNull null
            val location = (app["location"] as? JsonObject)?.get("name") as? JsonPrimitive
            if (location?.contentOrNull != row.groupValues[2]) return@mapNotNull null
            Iso.parse((app["newest"] as? JsonPrimitive)?.contentOrNull)
        }.maxOfOrNull { it }
        // Enabled is true only when the column reads exactly "yes".
        return BoxRemote(row.groupValues[1].toInt(), row.groupValues[2], row.groupValues[4] == "yes", sent)
    }

    /* ---- writing ------------------------------------------------------- */

    /** Pipe the document to `zalvotix backup location apply` as the ZalvoTix user. */
    private fun jsonScript(doc: String): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\ndoc=\$(cat <<'LP_BOX_EOF_9c1e'\n" +
            doc +
            "\nLP_BOX_EOF_9c1e\n)\nlp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\nmgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\nif [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then printf '%s' \"\$doc\" | \$S runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 150 zalvotix backup location apply --json; else printf '%s' \"\$doc\" | env LP_NO_BANNER=1 timeout 150 zalvotix backup location apply --json; fi\necho \"lp-apply-rc=\$?\"\n"

    /** Set the location on the server. Null when it worked, else why not. */
    private suspend fun applyRemote(s: Server, doc: JsonObject): String? {
        // Backup servers use the offsite command instead of location apply.
        if (isBs(s)) return applyBackupServer(s, doc)
        // jsonScript passes the document through a quoted heredoc and prints lp-no-cli (exit 127)
        // when the CLI is missing. It reads CHECK_USER from the CLI script and, when that names
        // another user, runs apply as that user through runuser, with a 150-second timeout inside
        // the script.
        val ran = c.caps.run(s, jsonScript(doc.toString()), 170)
        if (ran.out.contains("")) return "ZalvoTix isn't on ${s.name}."
        // Only the last line starting with "{" is parsed, so log lines before the JSON answer are
        // ignored. With no parsable line, "Invalid location action" in the output means this CLI
        // lacks apply.
        val answer = LpCli.json(
            ran.out.lineSequence().filter { it.trimStart().startsWith("{") && it.contains("") }.lastOrNull() ?: "",
        ) ?: return if (ran.out.contains("Invalid location action")) NEEDS_NEWER else "${s.name} didn't answer."
        if ((answer[""] as? JsonPrimitive)?.booleanOrNull != true) {
            return (answer["error"] as? JsonPrimitive)?.contentOrNull ?: "${s.name} refused the backup location."
        }
        // A location that is enabled but not initialised means the server reached the box but
        // could not open the folder.
        if ((answer["initialised"] as? JsonPrimitive)?.booleanOrNull != true &&
            (answer["enabled"] as? JsonPrimitive)?.booleanOrNull == true
        ) {
            return "${s.name} couldn't open the folder on the box. Check that the box has SSH support on, then use Reset password to try again."
        }
        return null
    }

    /** A Backup Server takes the same login as a LibreBackup off-site copy. */
    private suspend fun applyBackupServer(s: Server, doc: JsonObject): String? {
        // Missing or non-primitive keys read as an empty string.
        fun str(key: String): String = (doc[key] as? JsonPrimitive)?.contentOrNull ?: ""
        // Maps the location document's host, user, password and name onto the offsite payload,
        // with its own path.
        val payload = buildJsonObject {
            put("kind", "")
            put("host", str("ssh_host"))
            put("port", SSH_PORT)
            put("user", str("ssh_user"))
            put("path", "/librebackup")
            put("password", str("ssh_pass"))
            put("label", str("name"))
        }
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\ndoc=\$(cat <<'LP_BOX_EOF_9c1e'\n" +
            payload +
            "\nLP_BOX_EOF_9c1e\n)\nprintf '%s' \"\$doc\" | \$S librebackup offsite set 2>&1\necho \"bs-offsite-rc=\$?\"\n(\$S setsid librebackup offsite run >/dev/null 2>&1 </dev/null &) \n"
        // The script pipes the payload to offsite set and prints its exit code. It then starts
        // offsite run detached with setsid in the background, so the first copy begins without
        // this call waiting for it.
        val ran = c.caps.run(s, script, 60)
        // When no JSON comes back, "invalid choice" or "usage:" in the output shows the offsite
        // set command is missing, which means the tool is too old.
        val answer = LpCli.json(
            ran.out.lineSequence().filter { it.trimStart().startsWith("{") && it.contains("") }.lastOrNull() ?: "",
        ) ?: return if (!ran.out.contains("invalid choice") && !ran.out.contains("usage:")) "${s.name} didn't answer." else BS_NEEDS_NEWER
        if ((answer[""] as? JsonPrimitive)?.booleanOrNull != true) {
            return (answer["error"] as? JsonPrimitive)?.contentOrNull ?: "${s.name} refused the off-site copy."
        }
        return null
    }

    /* ---- the works ----------------------------------------------------- */

    /** Give the server its own sub-account on the box and back up to it. Null when it worked. */
    suspend fun useForBackups(s: Server, boxId: Long): String? {
        // blocker runs before the busy check, so a blocked server reports its blocker even while
        // busy.
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val company = api() ?: return "The storage token is missing."
        // Clearing notes and steps makes the screen show only this run's progress.
        notes.remove(s.id)
        steps.remove(s.id)
        try {
            step(s, "Looking at the box\u2026")
            // The box is read fresh rather than from the boxes list, so a box removed at the
            // provider is caught.
            val box = withContext(c.p.io) { company.boxes() }.firstOrNull { it.id == boxId }
                ?: return "That storage box is not in this account."
            // The server reaches the box over SSH, so the setup cannot work while SSH support is
            // off.
            if (!box.sshEnabled) {
                return "SSH support is off on this box. Switch it on in the company's console (Storage Box, Settings), then try again."
            }
            val label = StorageBoxNames.serverLabel(s.id)
            val subs = withContext(c.p.io) { company.subaccounts(boxId) }
            val existing = subs.firstOrNull { it.ours && it.serverId == label }
            // A new random password is made every run, even for an existing sub-account, so the
            // provider, the stored login and the location all get the same freshly set value.
            val password = StorageBoxNames.password(c.p.crypto::randomBytes)
            val sub = if (existing != null) {
                step(s, "Setting the sub-account's access\u2026")
                withContext(c.p.io) { company.updateSubaccount(boxId, existing, password) }
                existing
            } else {
                val limit = box.subaccountsLimit
                // The limit counts every sub-account on the box; for example, a limit of 100 with
                // 100 already present is refused. A null limit skips the check.
                if (limit != null && subs.size >= limit) {
                    return "This box already has its most sub-accounts ($limit). Remove one at the company, or use another box."
                }
                var folder = StorageBoxNames.folderFor(s.name)
                /* Another sub-account already uses that folder: make ours unique. */
                if (subs.any { it.home.trim(*charArrayOf()).equals(folder, ignoreCase = true) }) {
                    folder = folder + "-" + StorageBoxNames.serverLabel(s.id).take(4).lowercase(Locale.ROOT)
                }
                step(s, "Making a sub-account for ${s.name}")
                withContext(c.p.io) { createBackupSubaccount(company, boxId, folder, password, s, this@StorageBoxHub, label) }
            }
            // The login is stored before the server is changed, so a failed apply still leaves the
            // password that the provider now holds.
            keepLogin(s, sub, password)
            step(s, "Setting up the backup on ${s.name} and testing the connection\u2026")
            val remote = readRemote(s)
            // A blank sub-account host falls back to the box host, then to an empty string.
            val host = if (sub.host.isBlank()) box.host ?: "" else sub.host
            // Sign-in starts on the password, and the key switch below is tried only after this
            // apply works.
            val failed = applyRemote(s, locationDoc(remote?.index, sub, host, password, "password"))
            if (failed != null) {
                // For an existing sub-account the provider already holds the new password, so the
                // server's old location no longer signs in; the message says so.
                return if (existing != null) {
                    "The password was changed at the storage company, but ${s.name} did not take it: $failed Use Reset password to make both match again."
                } else {
                    failed
                }
            }
            // Only regular servers try key sign-in. A failure leaves password sign-in in place and
            // its reason goes into the note.
            val keyNote = if (isBs(s)) null else switchToKey(s, sub, host, password)
            c.users.log(s, "Off-site backups go to a storage box sub-account (${sub.username})")
            // The server is read again so the link shows the location as it now stands.
            links[s.id] = BoxLink(sub, box, readRemote(s), c.p.now())
            notes[s.id] = "${s.name} now backs up to its own folder on the box." +
                (if (isBs(s)) "" else if (keyNote == null) " It signs in with its own key." else " $keyNote")
            return null
        } catch (e: Exception) {
            // Any exception, from the provider or elsewhere, becomes one screen sentence through
            // why.
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /** A new password for the sub-account, set at the company and on the server. Null when it worked. */
    suspend fun resetPassword(s: Server): String? {
        // Works only from the link that refresh or useForBackups left, and only on sub-accounts
        // marked ours.
        blocker(s)?.let { return it }
        val link = links[s.id]
        val sub = link?.sub ?: return "There is no sub-account for ${s.name} yet."
        if (!sub.ours) return "That sub-account was not made by ZalvoTix, so it is left alone."
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val company = api() ?: return "The storage token is missing."
        notes.remove(s.id)
        try {
            busy[s.id] = "Changing the password\u2026"
            val password = StorageBoxNames.password(c.p.crypto::randomBytes)
            // The provider is changed first; the server follows with the same password.
            withContext(c.p.io) { company.resetPassword(sub.boxId, sub.id, password) }
            val remote = readRemote(s)
            val host = if (sub.host.isBlank()) link.box?.host ?: "" else sub.host
            // Keeps the current sign-in method, so a server on key auth stays on key auth.
            val doc = locationDoc(remote?.index, sub, host, password, if (keyed(s)) "key" else "password")
            // Saved before apply, with the key flag kept by default, so the stored password
            // matches the provider even if the server step fails.
            keepLogin(s, sub, password)
            val failed = applyRemote(s, doc)
            if (failed != null) return "The password was changed at the storage company, but not on the server: $failed"
            links[s.id] = BoxLink(sub, link.box, readRemote(s), c.p.now())
            notes[s.id] = "The password was changed on the box and on ${s.name}. It is not shown anywhere."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /** Whether the server's answer says the location was removed. */
    internal fun removedAnswer(out: String): Boolean {
        // A JSON "ok": true anywhere in the output counts, written with or without the space.
        if (out.contains("\"ok\": true") || out.contains("\"ok\":true")) return true
        for (raw in out.lineSequence()) {
            // Lines are compared trimmed and in lower case. && binds before ||, so the " not "
            // check applies only to the "location N ... removed" form. For example, "location 3
            // was not removed" is rejected, while "removed." is accepted.
            val line = raw.trim().trimStart(*charArrayOf()).lowercase(Locale.ROOT)
            if (line == "removed" ||
                Regex("^removed([ .:,;!].*)?\$").matches(line) ||
                Regex("^location \\d+ .* removed\$").matches(line) && !line.contains(" not ")
            ) {
                return true
            }
        }
        return false
    }

    /** Take the box location off the server; the sub-account stays. Null when it worked. */
    suspend fun removeFromServer(s: Server): String? {
        // Needs only SSH; neither the token nor blocker is checked, because the provider is not
        // touched.
        if (!c.hasSsh(s)) return "This device can't log in to ${s.name} yet."
        if (busy[s.id] != null) return "Already working on ${s.name}."
        notes.remove(s.id)
        try {
            busy[s.id] = "Removing it from ${s.name}"
            // The location is read first, and its index is what the remove command targets.
            val remote = readRemote(s) ?: return "${s.name} has no storage box set up."
            val ran = if (isBs(s)) {
                c.caps.run(
                    s,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup offsite remove 2>&1\n",
                    40,
                )
            } else {
                c.caps.run(s, LpCli.script(arrayOf("backup", "location", "remove", remote.index.toString()), 60), 75)
            }
            if (!removedAnswer(ran.out)) {
                // When removal is not confirmed, the last non-blank output line is returned, cut
                // to 160 characters.
                return ran.out.lineSequence().map { it.trim() }.lastOrNull { !it.isBlank() }?.take(160)
                    ?: "${s.name} didn't remove it."
            }
            // Read again to check the removal. For a backup server the index is always 0, so any
            // configured copy that remains counts as still there.
            val after = readRemote(s)
            if (after != null && after.index == remote.index) {
                return "${s.name} said it removed it, but the storage box is still in its list of backup places."
            }
            c.users.log(s, "Storage box backup location removed")
            // The sub-account and box stay in the link; only the server's location is cleared.
            links[s.id] = BoxLink(links[s.id]?.sub, links[s.id]?.box, null, c.p.now())
            notes[s.id] = "Removed from ${s.name}. The sub-account and its backups are still on the box."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /** Delete this server's own sub-account and its backups from the box. Null when it worked. */
    suspend fun deleteSubaccount(s: Server): String? {
        val link = links[s.id]
        val sub = link?.sub ?: return "There is no sub-account for ${s.name}."
        // Both the ours mark and this server's label must match, so a sub-account made for another
        // server is never deleted from here.
        if (!sub.ours || sub.serverId != StorageBoxNames.serverLabel(s.id)) {
            return "That sub-account was not made by ZalvoTix for ${s.name}, so it is left alone."
        }
        // The cached link decides whether the server still uses the location. Any error from
        // removing it stops the deletion.
        if (link.remote != null) removeFromServer(s)?.let { return it }
        // Checked after removeFromServer has finished, which has already cleared its own busy
        // entry.
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val company = api() ?: return "The storage token is missing."
        try {
            busy[s.id] = "Deleting the sub-account\u2026"
            withContext(c.p.io) { company.deleteSubaccount(sub.boxId, sub.id) }
            c.users.log(s, "Storage box sub-account ${sub.username} deleted")
            // The box is kept so the screen can still show which box it was.
            links[s.id] = BoxLink(null, link.box, null, c.p.now())
            notes[s.id] = "The sub-account and its backups were deleted from the box."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /* ---- many servers at once ------------------------------------------ */

    val bulk = mutableStateListOf<BulkRow>()
    /**
     * True while the bulk list is shown.
     */
    var bulkOpen by mutableStateOf(false)
    /**
     * Guards runBulk against a second run and keeps closeBulk from clearing rows while one is
     * running.
     */
    var bulkRunning by mutableStateOf(false)
    /**
     * True once a run has ended, whether rows failed or not.
     */
    var bulkDone by mutableStateOf(false)

    /** List the servers that are not paired members, then read what is still unknown about them. */
    fun openBulk() {
        bulk.clear()
        bulkDone = false
        // Paired members are left out. Each row starts ticked when the server has no blocker.
        for (server in c.servers.filter { it.paired?.isMember != true }) {
            bulk.add(BulkRow(server, blocker(server) == null))
        }
        bulkOpen = true
        // Runs in the background over a snapshot of the rows. Moved servers get a refresh;
        // unprobed servers with SSH are probed and their tick is set again from blocker. Errors
        // are ignored.
        c.scope.launch {
            for (row in bulk.toList()) {
                if (c.serverMove.movedTo(row.server) != null) {
                    if (connected && c.secretsAvailable) runCatching { refresh(row.server) }
                    continue
                }
                if (c.hasSsh(row.server) && c.caps.of(row.server) == null) {
                    runCatching { c.caps.probe(row.server) }
                    row.ticked = blocker(row.server) == null
                }
            }
        }
    }

    fun closeBulk() {
        // Ignored while a run is going, so the rows it updates stay on screen.
        if (!bulkRunning) {
            bulkOpen = false
            bulk.clear()
        }
    }

    fun bulkBlocker(r: BulkRow): String? = blocker(r.server)

    /** Set up every ticked row on the account's first box. */
    suspend fun runBulk() {
        if (bulkRunning) return
        bulkRunning = true
        bulkDone = false
        try {
            // Every row uses the first box the account lists. A missing token or a failed list
            // gives no box, so each ticked, unblocked row fails.
            val company = api()
            val box = if (company == null) {
                null
            } else {
                runCatching { withContext(c.p.io) { company.boxes() } }.getOrNull()?.let { list ->
                    boxes.clear()
                    boxes.addAll(list)
                    list.firstOrNull()
                }
            }
            for (row in bulk.toList()) {
                // Unticked rows are skipped and show their blocker, if any.
                if (!row.ticked) {
                    row.state = BulkState.SKIPPED
                    row.note = bulkBlocker(row) ?: ""
                    continue
                }
                row.state = BulkState.WORKING
                row.note = ""
                // Checked again because the server's state may have changed since the list was
                // opened.
                val blocked = bulkBlocker(row)
                if (blocked != null) {
                    row.state = BulkState.SKIPPED
                    row.note = blocked
                    continue
                }
                if (box == null) {
                    row.state = BulkState.FAILED
                    row.note = "No storage box in this account yet."
                    continue
                }
                // The refresh shows whether the server already backs up to the box; such rows are
                // marked done without changes.
                refresh(row.server)
                if (links[row.server.id]?.remote != null) {
                    row.state = BulkState.DONE
                    row.note = "Already set up"
                    continue
                }
                // Rows run one at a time, and each failure reason is kept on its row.
                val failed = useForBackups(row.server, box.id)
                if (failed == null) {
                    row.state = BulkState.DONE
                    row.note = "Own folder on the box"
                } else {
                    row.state = BulkState.FAILED
                    row.note = failed
                }
            }
        } finally {
            // Set in finally so the screen leaves the running state even when a row throws.
            bulkRunning = false
            bulkDone = true
        }
    }

    /**
     * Drops the link, busy and note entries for that server id.
     */
    fun forget(id: String) {
        links.remove(id)
        busy.remove(id)
        notes.remove(id)
    }

    /**
     * The fields are Compose state, so the bulk list redraws as runBulk updates each row.
     */
    class BulkRow(val server: Server, ticked: Boolean) {
        var ticked by mutableStateOf(ticked)
        var state by mutableStateOf(BulkState.WAITING)
        var note by mutableStateOf("")
    }

    /**
     * Every row starts WAITING and is WORKING while it is handled. It ends DONE, FAILED or
     * SKIPPED.
     */
    enum class BulkState { WAITING, WORKING, DONE, FAILED, SKIPPED }

    companion object {
        /**
         * Lowest version that blocker accepts for servers whose version is known.
         */
        const val APPLY_NEEDS = "0.10.96"
        const val BS_NEEDS_NEWER = "This LibreBackup is too old to set up an off-site copy from here. Update it first."
        const val BS_OWN = "A Backup Server sets up its own Hetzner copy from LibreBackup."
        /**
         * Preferred over PROVIDER when accountKey picks the linked account.
         */
        const val LINKED = "hetzner-cloud"
        const val NEEDS_NEWER = "This server's ZalvoTix is too old to set up a storage box from here. Update it first."
        /**
         * Also the key for the API base URL.
         */
        const val PROVIDER = "hetzner-storage"
        /**
         * Used in the stored login and the location documents; the ssh command in the key script
         * writes 23 directly.
         */
        const val SSH_PORT = 23
        const val UPDATE_FIRST = "Update ZalvoTix first"
    }
}
