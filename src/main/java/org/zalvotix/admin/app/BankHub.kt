package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.bank.Finding
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * The key bank: which public keys have entered which account, how old they are, and which ones no
 * longer fit. This tells the whole truth, including keys the app never put there.
 *
 * It does not delete silently. Every removal shows the exact key and asks first.
 */
class BankHub(val c: Controller) {
    private val p: Platform get() = c.p

    /** A server read through the controller, so an edit to it is never written back. */
    private fun fresh(s: Server) = c.servers.firstOrNull { it.id == s.id } ?: s

    /** Who logs in to this server: this device's own key where the server offers it, the
     *  server's kept key unless it was refused, else the ordinary login. */
    internal fun who(s: Server): SshWho {
        if (c.enroll.offersOwnKey(s)) {
            c.enroll.deviceWhoPublic()?.let { return it }
        }
        if (!c.enroll.spareKeyRefused(s)) {
            c.enroll.serverKey(s)?.let { return SshWho.Pem(it.secret) }
        }
        return SshWho.Login
    }

    /** Servers whose key bank is being read right now. */
    val busy = mutableStateMapOf<String, Boolean>()

    /** The last action's outcome, one line, in words. */
    var message by mutableStateOf("")

    /** The clean-up review shown for a server, if any. */
    var cleanup by mutableStateOf<Cleanup?>(null)

    /** After Replace, the old key waits here. It is removed only when asked. */
    var removal by mutableStateOf<OldKeyRemoval?>(null)

    /** This computer's keys, as last read from its `~/.ssh`. */
    val pcKeys = mutableStateListOf<PcKey>()

    /** Whether the keys on this computer have been read during this visit. */
    var pcScanned by mutableStateOf(false)

    /** How long to wait for the connection that reads a server's keys before letting the caller proceed. */
    var lookTimeoutMs: Long = 45_000L

    /** When each server's key bank was last asked for. */
    private val lastTry = HashMap<String, Long>()

    /** After a read that could not come back, do not start another one for a while. */
    var lookRetryMs: Long = 5 * 60_000L

    /** This server's reads that could not be done. */
    val lookFailed = mutableStateMapOf<String, Boolean>()

    /** Read a server's key bank if it has not been read yet. Never raises. */
    suspend fun ensureLook(s: Server) {
        // Facts already stored count as a success, even if an earlier read failed.
        if (c.settings.keyFacts[s.id] != null) { lookFailed.remove(s.id); return }
        if (busy[s.id] == true) return
        val now = p.now()
        val last = lastTry[s.id]
        if (last != null && now - last < lookRetryMs) return
        // Stamped before the read starts, so a failing server is asked again at most once per
        // lookRetryMs. E.g. a try at 0 and a call at 200 000 ms returns at once, since 200 000 <
        // 300 000.
        lastTry[s.id] = now
        // The read runs in the controller's scope, not the caller's, so it keeps going after the
        // wait below gives up and can still store its result later.
        val job = c.scope.launch { runCatching { scan(s) } }
        // Polls every 250 ms until the read ends or lookTimeoutMs (45 000 ms by default) passes;
        // finished is false only on timeout.
        val finished = withTimeoutOrNull(lookTimeoutMs) {
            while (job.isActive) kotlinx.coroutines.delay(250)
            true
        } == true
        if (c.settings.keyFacts[s.id] != null) lookFailed.remove(s.id)
        else lookFailed[s.id] = true
        // After a timeout, a watcher keeps waiting and clears the failure mark if the late read
        // did store facts.
        if (!finished) c.scope.launch {
            while (job.isActive) kotlinx.coroutines.delay(250)
            if (c.settings.keyFacts[s.id] != null) lookFailed.remove(s.id)
        }
    }

    fun findings(s: Server): List<Finding>? {
        val f = c.settings.keyFacts[s.id] ?: return null
        return KeyBank.findings(s, f, c.settings.keys, c.servers.toList(),
            c.settings.enrolled, c.settings.vpnPeers[s.id] ?: emptyList(),
            p.now(), c.ownFingerprints())
    }

    /** Read the key bank of one server, over every account it allows. */
    suspend fun scan(s0: Server): String? {
        val s = fresh(s0); busy[s.id] = true
        return try {
            val ssh = withContext(p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", KeyBank.SCAN, 40000))
            }
            val (facts, listed) = try {
                KeyBank.parseScan(ssh.out, s.sshUser, p.crypto, p.now())
            } catch (e: Exception) {
                return "Couldn't read the logins of ${s.name}."
            }
            // Null on the first read of this server, so a first read never notifies about new
            // keys.
            val before = c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.toSet()
            // Refresh this device's keys for the server; a failure there does not stop the scan.
            runCatching { c.deviceKeys.read(s) }
            var updated = c.settings.keys
            // The whole list goes under "server:<id>", then each account adds its own keys as
            // "server:<id>:<account>". The result is kept in updated so the notice below can name
            // the keys.
            c.editSettings { st ->
                updated = KeyBank.merge(st.keys, "server:${s.id}", listed, p.now())
                for ((account, fps) in facts.keys) {
                    updated = KeyBank.add(updated, "server:${s.id}:$account",
                        listed.filter { it.fp in fps }, p.now())
                }
                st.copy(keys = updated, keyFacts = st.keyFacts + (s.id to facts))
            }
            // A key that was not there before and now is.
            if (before != null) {
                val news = facts.keys.values.flatten().toSet() - before
                if (news.isNotEmpty() && c.settings.notifications) {
                    // Fingerprints with no register entry are left out; if none has a name, the
                    // notice reads e.g. "2 new".
                    val names = news.mapNotNull { fp -> updated.firstOrNull { it.fp == fp }?.let { KeyBank.label(it) } }
                    p.notifier.notify("New SSH key on ${s.name}", names.joinToString(", ").ifBlank { "${news.size} new" })
                }
            }
            null
        } finally { busy.remove(s.id) }
    }

    /** Write down what a key is for, locally. */
    fun classify(fp: String, cls: KeyClass?, purpose: String = "") {
        val next = c.settings.keys.map {
            if (it.fp == fp) it.copy(cls = cls?.name, purpose = purpose.trim().take(80)) else it
        }
        c.updateSettings(c.settings.copy(keys = next))
    }

    /** Build the review only: which keys would go, shown before the first keypress. */
    fun previewCleanup(s: Server) {
        val all = findings(s) ?: return
        val protected = protectedFps(s)
        // Only unknown and stale keys are offered. A fingerprint named by several findings is
        // offered once.
        val fit = all.filter { it.id == "unknown" || it.id == "stale" || it.id == "stale-old" }
            .mapNotNull { it.fp }.filter { it !in protected }.distinct()
        cleanup = Cleanup(s.id, fit.mapNotNull { fp -> c.settings.keys.firstOrNull { it.fp == fp } })
            .also { review -> review.keys.forEach { review.chosen[it.fp] = false } }
    }

    /** Fingerprints that must stay: the server's own keys, this device's and every enrolled device's. */
    private fun protectedFps(s: Server): Set<String> {
        // A blank device fingerprint is left out.
        val mine = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
        return setOfNotNull(s.keyFp, s.unlockKeyFp, mine) +
            c.settings.enrolled.filter { s.id in it.servers }.map { it.sshFp }
    }

    /** After a confirmation: remove the ticked keys from every account, verify, re-read.
     *  Reports the keys that refused, by name, if any. */
    suspend fun confirmCleanup(own: Cleanup? = null): String? {
        // own0 is true only for the shared review; a review passed in by removeKey never changes
        // cleanup.
        val review = own ?: cleanup ?: return null; val own0 = own == null
        val s = c.servers.firstOrNull { it.id == review.serverId } ?: return null
        val fps = review.chosen.filterValues { it }.keys
        if (fps.isEmpty()) return "No key was ticked, so nothing was removed."
        val login = who(s)
        // The ordinary login cannot be proven the way a kept key can, so clean-up refuses to start
        // with it.
        if (login == SshWho.Login) return "Clean-up needs ${Brand.name}'s own key on ${s.name} first (Setup, SSH key)."
        // Prove the app's key still logs in before anything is removed.
        if (!withContext(p.io) { proves(s, login) })
            return "${Brand.name}'s key doesn't log in to ${s.name} right now, so nothing was removed."
        // Defence in depth: a key this app logs in with is never offered for removal, even
        // if a review list still names it.
        val protected = protectedFps(s)
        // Keys no longer in the register are dropped silently here.
        val keys = c.settings.keys.filter { it.fp in fps && it.fp !in protected }
        val bodies = keys.mapNotNull { k -> AuthorizedKeys.body(k.publicLine)?.let { k to it } }
        if (bodies.isEmpty()) {
            return if (fps.any { it in protected })
                "The ticked keys are the ones this app logs in with, so they stay. Nothing was removed."
            else "The ticked keys are not in the register any more. Nothing was removed."
        }
        val stuck = LinkedHashSet<String>()
        for ((k, body) in bodies) {
            val r = withContext(p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s", AuthorizedKeys.removeScript(body), 40000))
            }
            // Stops at the first refusal; keys handled before it are not put back.
            if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change. " +
                    (if (k === bodies.first().first) "Nothing was removed." else "Some keys were already removed; look at the list again.")
            // A key left behind in some account is reported by name.
            if (r.out.lines().any { it.startsWith("lp-left ") }) stuck.add(KeyBank.label(k))
        }
        // A second proof after removal; on failure there is no re-read, the answer points to the
        // backup file.
        val safe = withContext(p.io) { proves(s, login) }
        if (!safe) return "Removed, but the app's key no longer logs in. A dated copy of the old file is beside it as authorized_keys.libreadmin-bak.…  Use Get me back in."
        // Read the server again to see which keys are really gone.
        val scanFailure = scan(s)
        if (scanFailure != null) {
            return "The keys were asked to go, but ${s.name} could not be read again to check: $scanFailure"
        }
        // Ask the fresh per-account map which of the removed keys are still there.
        val stillThere = bodies.filter { opens(s, it.first.fp) }
        val failed = stillThere.map { KeyBank.label(it.first) }
            .toSet() + stuck
        val removed = bodies.filter { !opens(s, it.first.fp) }
        for ((k, _) in removed) {
            KeyFacts.parsePub(k.publicLine, p.crypto)?.let { c.users.remember(s, s.sshUser, it, "Removed") }
        }
        if (failed.isNotEmpty()) {
            // Make the review describe the work that actually remains.
            if (own0) cleanup = Cleanup(s.id, keys.filter { k -> bodies.any { it.first.fp == k.fp && KeyBank.label(k) in failed } })
                .also { next -> next.keys.forEach { next.chosen[it.fp] = false } }
            val partialNote = if (removed.isNotEmpty()) " ${removed.size} other ${if (removed.size == 1) "key was" else "keys were"} removed." else ""
            return failed.joinToString(", ") +
                " could not be removed from every account on ${s.name} (still there after a fresh look)." + partialNote
        }
        if (own0) cleanup = null
        return null
    }

    /** Remove repeated identical key lines on a server. */
    suspend fun dedupe(s0: Server): Int {
        val s = fresh(s0)
        val login = who(s)
        // Any reason not to proceed, including a refused script, returns 0.
        if (login == SshWho.Login) return 0
        if (!withContext(p.io) { proves(s, login) }) return 0
        val out = withContext(p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s",
                AuthorizedKeys.dedupeScript(), 40000))
        }.out
        if (!out.contains("LIBREADMIN_OK")) return 0
        val groups = out.lines().filter { it.startsWith("lp-deduped ") }
            .map { it.removePrefix("lp-deduped ").trim() }
        if (groups.isEmpty()) return 0
        // Check that the app's key still logs in after the rewrite.
        if (!withContext(p.io) { proves(s, login) }) {
            p.log("keys: ${s.name}: repeated lines were removed from ${groups.joinToString()}, but the app's key no longer logs in; a copy of each file is beside it as authorized_keys.libreadmin-bak")
            // Lines were removed, so the count is still returned, but the server is not read
            // again.
            return groups.size
        }
        // Read the server again so the register matches.
        scan(s); p.log("keys: removed repeated identical key lines from ${groups.joinToString()} on ${s.name}")
        return groups.size
    }

    /** Whether a fingerprint opens at least one login of a server. */
    private fun opens(s: Server, fp: String): Boolean =
        c.settings.keyFacts[s.id]?.keys?.values?.any { fp in it } ?: false

    /** Remove one key from a server, through the same checks as a clean-up. */
    suspend fun removeKey(s: Server, fp: String): String? {
        if (c.settings.keys.none { it.fp == fp }) return "That key isn't in the register any more."
        // Ticked in advance: a single key goes through the same proofs as a clean-up, without
        // showing the review.
        val review = Cleanup(s.id, c.settings.keys.filter { it.fp == fp }).also { it.chosen[fp] = true }
        return confirmCleanup(review)
    }

    /** Remove key [fp] from each of [servers] in turn; what a server refused is said. */
    fun remove(fp: String, servers: List<Server>) {
        c.scope.launch {
            val failed = servers.mapNotNull { s -> removeKey(s, fp)?.let { "${s.name}: $it" } }
            if (failed.isEmpty()) c.say("The key was removed.")
            else c.say(failed.joinToString(" "), true)
        }
    }

    /** The words for a key that a server did not take. */
    internal fun addFailedWords(s: Server, r: RunResult): String {
        if (EnrollHub.unreachable(r.exit, r.err)) return EnrollHub.unreachableWords(s.name)
        // A zero exit is passed as 1 so this outcome is always read as a failed run.
        if (Ssh.classify(r.exit.let { if (it == 0) 1 else it }, r.err, r.timedOut) == SshOutcome.AUTH) {
            c.pair.sshWhyNot(s)?.let { return "This computer has no SSH login on ${s.name} yet, so nothing was added. $it" }
            // The root hint is only for a paired server whose login is root.
            val root = s.paired != null && s.sshUser == "root"
            return "This computer can't log in to ${s.name} as ${s.sshUser} yet, so nothing was added." +
                if (root) " A ZalvoTix server has no key login for root: its login is the one ${Brand.name} looks after (often \"zalvotix\"). Change the login with: ${Brand.cliName} server \"${s.name}\" login --user zalvotix" else ""
        }
        return "${s.name} did not take the key. Nothing was added." +
            r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
    }

    /** Add a public key line to a server. */
    suspend fun addKeyLine(s0: Server, line: String): String? {
        val s = fresh(s0)
        val key = KeyFacts.parsePub(line, p.crypto) ?: return "That doesn't look like a public key. It starts with ssh-ed25519 or ssh-rsa."
        val script = c.keys.addScript(key.line) ?: return "That key looks wrong, so it was not sent."
        val r = withContext(p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", script, 40000))
        }
        // On success the answer is the re-read's, so a failed re-read still comes back as words.
        return if (r.out.contains("LIBREADMIN_OK")) scan(s)
            else addFailedWords(s, r)
    }

    /** Generate a key here, install it, and keep the secret in LibreVault. */
    suspend fun makeKey(s0: Server, name: String): String? {
        val s = fresh(s0)
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val kp = SshKeys.generate(p.crypto,
            "libreadmin-key " + (name.trim().ifBlank { "key" }))
        val script = c.keys.addScript(kp.publicLine) ?: return "The new key looks wrong, so it was not sent."
        val r = withContext(p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", script, 40000))
        }
        if (!r.out.contains("LIBREADMIN_OK")) return addFailedWords(s, r)
        val fp = KeyFacts.parsePub(kp.publicLine, p.crypto)?.fp.orEmpty()
        // Kept under the server id and the last 8 characters of the fingerprint.
        if (!c.secrets.save(SecretKind.SSH_KEY, "${s.id}:${fp.takeLast(8)}",
                ServerKey(kp.privatePem, kp.publicLine, fp).encode()))
            return "${s.name} has the new key now, but it could not be kept. " + LibreVaultNeeded.line(c.secrets.status)
        c.secretsRev++
        return scan(s)
    }

    /** Whether a login on a server can still open: the only proof before anything is removed. */
    internal fun proves(s: Server, who: SshWho): Boolean {
        // No script is sent, only a marker echo, with a shorter wait than the scripts.
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), who, "echo lp-key-ok", null, 20000))
        // Both a zero exit and the marker are needed.
        return r.exit == 0 && r.out.contains("lp-key-ok")
    }

    /**
     * Rotate the key this app logs in with: a fresh key is installed beside the old one and
     * proven, and only then is the old one taken off. A failed proof leaves the old key in
     * place and removes the new one.
     */
    suspend fun regenerate(s0: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val s = fresh(s0)
        val old = c.enroll.serverKey(s)
        // The kept key is used even if marked refused; without one, the usual login order applies.
        val login: SshWho = if (old != null) SshWho.Pem(old.secret) else who(s)
        val fresh = SshKeys.generate(p.crypto,
            "libreadmin-key " + Encrypt.hostnameFor(s.name))
        val script = c.keys.addScript(fresh.publicLine)
            ?: return "The new key looks wrong, so it was not sent."
        val r = withContext(p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s", script, 40000))
        }
        if (!r.out.contains("LIBREADMIN_OK")) return "Couldn't add the new key to ${s.name}."
        // Prove the fresh key alone, before the old one goes.
        val proven = withContext(p.io) { proves(s, SshWho.Pem(fresh.privatePem)) }
        if (!proven) {
            // Take the new line off again through the key that works.
            AuthorizedKeys.body(fresh.publicLine)?.let { body ->
                withContext(p.io) {
                    c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s",
                        AuthorizedKeys.removeScript(body), 40000))
                }
            }
            return "${s.name} did not accept the new key, so it was taken off again. Nothing else changed."
        }
        val fp = KeyFacts.parsePub(fresh.publicLine, p.crypto)?.fp.orEmpty()
        // If the new key cannot be kept, it stays on the server beside the old one, which is not
        // touched.
        if (!c.keys.keep(s, ServerKey(fresh.privatePem, fresh.publicLine, fp)))
            return LibreVaultNeeded.line(c.secrets.status)
        val idx = c.servers.indexOfFirst { it.id == s.id }
        if (idx >= 0) { c.servers[idx] = c.servers[idx].copy(keyFp = fp); c.save() }
        // Failures to load the kept key are ignored; the key is already stored.
        runCatching { c.keys.load(c.servers[idx]) }
        // The new key logs in, so the earlier managed key may go.
        val removedOld = c.enroll.removeEarlierManaged(s, SshWho.Pem(fresh.privatePem),
            fresh.publicLine, old?.publicKey)
        // When the earlier key could not be taken off here, it waits in removal for an explicit
        // confirmation.
        if (removedOld) {
            old?.publicKey?.let { old -> KeyFacts.parsePub(old, p.crypto)?.let { c.users.remember(s, s.sshUser, it, "Replaced by a new key") } }
        }
        else old?.publicKey?.let { old ->
            val body = AuthorizedKeys.body(old)
            if (body != null) removal = OldKeyRemoval(s.id, body, "the previous ${Brand.name} key", old)
        }
        return null
    }

    /** Remove the old key of an earlier replacement, on confirmation, and only while the new
     *  key still logs in. */
    suspend fun confirmRemoval(): String? {
        val rem = removal ?: return null
        val s = c.servers.firstOrNull { it.id == rem.serverId } ?: return null
        val key = c.enroll.serverKey(s) ?: return "The new key is missing from the secret keeper."
        val fresh = SshWho.Pem(key.secret)
        // Proven first, so removing the old key cannot leave the app without a login.
        if (!withContext(p.io) { proves(s, fresh) })
            return "The new key doesn't log in right now, so the old one stays."
        // Defence in depth: never remove the key this app just started using.
        if (AuthorizedKeys.body(key.publicKey) == rem.body)
            return "That is the key in use; it stays."
        val r = withContext(p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), fresh, "sh -s", AuthorizedKeys.removeScript(rem.body), 40000))
        }
        if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change."
        // Without a stored line, the register entry with the same body is used, for the note only.
        val oldLine = rem.line.ifBlank { c.settings.keys.firstOrNull { AuthorizedKeys.body(it.publicLine) == rem.body }?.publicLine.orEmpty() }
        KeyFacts.parsePub(oldLine, p.crypto)?.let { c.users.remember(s, s.sshUser, it, "Replaced by a new key") }
        this.removal = null
        return null
    }

    /** Read the keys on this computer's `~/.ssh`, looking at the passphrase. */
    fun scanPc() {
        // Only a platform with an SSH config has keys to read here.
        if (!p.device.hasSshConfig) return
        // Cleared before reading, so keys deleted from the computer disappear from the list.
        pcKeys.clear()
        val devId = c.enroll.deviceId()
        val seen = mutableListOf<PubKey>()
        val pass = HashMap<String, Boolean?>()
        // List the public keys already on this computer; a failed listing counts as none.
        runCatching { p.local.sshPublicKeys() }.getOrDefault(emptyList()).forEach { f ->
            val pub = KeyFacts.parsePub(f.text, p.crypto) ?: return@forEach
            // The private file is taken to be the public file's path without ".pub".
            val priv = f.path.removeSuffix(".pub")
            // A file that does not read as a private key is kept as null.
            val text = p.local.readText(priv)?.takeIf { KeyFacts.isPrivate(it) }
            // Null means unknown: no readable private key, or one that could not be parsed.
            val withPass = text?.let { KeyFacts.parsePrivate(it)?.encrypted }
            pcKeys.add(PcKey(priv, pub, withPass, text)); seen.add(pub); pass[pub.fp] = withPass
        }
        var next = KeyBank.merge(c.settings.keys, "pc:$devId", seen, p.now())
        // Each key is also filed under its own path, with whether it has a passphrase.
        for (k in pcKeys) next = KeyBank.add(next, "pc:$devId:${tilde(k.path)}",
            listOf(k.pub), p.now(), mapOf(k.pub.fp to k.passphrase))
        c.updateSettings(c.settings.copy(keys = next))
        pcScanned = true
    }

    private fun tilde(path: String): String {
        val home = p.local.home()
        // The trailing slash keeps a sibling directory that shares the prefix from matching. E.g.
        // home /home/u turns /home/u/.ssh/id_ed25519 into ~/.ssh/id_ed25519.
        return if (path.startsWith("$home/")) "~/" + path.removePrefix("$home/") else path
    }

    /** Write one log line. */
    fun log(line: String) = c.updateSettings(
        c.settings.copy(vpnLog = (c.settings.vpnLog + "${p.now()} $line").takeLast(200)))
}
