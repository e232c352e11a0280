package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Directory
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Recovery
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.VaultItem

class VaultModel {

    // Test hook, left null on a real device. When set, every control question is
    // answered with it instead of being asked.
    var autoAnswer: Boolean? = null

    // The main key while unlocked. Held only in memory.
    private var mainPw: String? = null

    // True once something outside the app brought it forward to ask a question.
    @Volatile
    private var openedByCaller: Boolean = false

    private val platform: VaultPlatform
    private val iterations: Int
    private val link: ZalvoTixLink?
    private val connectorStore: FileConnectorStore
    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    private val gate: ControlGate
    private val autoLock: AutoLock
    private val firstRunning = AtomicBoolean(false)
    private val nameBooks = ConcurrentHashMap<String, FileNameBook>()
    val cliGrants: CliGrants

    val machines: MachineDesk by lazy { MachineDesk(this) }

    fun usePasswordHere(password: String) {
        io {
            // Does nothing while locked.
            val main = mainPw ?: return@io
            // Both ends are allowed: 12 and 128 characters pass, 11 and 129 do not.
            if (password.length !in 12..128) {
                passError = "Use the password you use for your server (at least 12 characters)."
                return@io
            }
            writePassSeal(main, password)
            passError = null
            passOffer = false
            putSetting("passoffer", "done")
            notice = "You can unlock LibreVault on this device with your password."
        }
    }

    // A name for the server, for the offer text; "your server" when none is known.
    fun passwordServerName(): String =
        (keyringOffers().firstOrNull()
            ?: ownedServers().firstOrNull()
            ?: linkServers.firstOrNull())?.name?.takeIf { it.isNotBlank() } ?: "your server"

    fun skipPasswordOffer() {
        passOffer = false
        putSetting("passoffer", "no")
    }

    // First run: creates the keyring from the one-time code and seals it under the password.
    // Returns what said no, if anything; `null` means we sealed.
    fun firstKeyring(password: String, code: String): String? {
        val main = OnePass.code(code) ?: return "unknown"
        // Checked after the code is read, so an unknown code returns without taking the flag; the
        // finally below always releases it, so a failed run never leaves the state stuck at
        // "busy".
        if (!firstRunning.compareAndSet(false, true)) return "busy"
        try {
            // Checked inside the guard, so a second call after a successful first run returns
            // "has-keyring" instead of creating another keyring.
            if (hasConnector()) return "has-keyring"
            val k = Keyring.create(connectorStore, main, iterations)
            k.recoveryKey = Recovery.parse(main)!!
            writePassSeal(main, password)
            mainPw = main
            keyring = k
            autoLock.touch()
            val srv = link
            io {
                setUpDevices(k, main)
                screen = Screen.Home
                if (srv != null) {
                    val list = try { srv.servers() } catch (e: Exception) { null }
                    // A failed fetch gives null and leaves the list as it is; an equal list is not
                    // rewritten, so the UI sees no change.
                    if (list != null && list != linkServers.toList()) {
                        linkServers.clear(); linkServers.addAll(list)
                    }
                }
                probeLinked()
                autoSetUp()
            }
        } finally {
            firstRunning.set(false)
        }
        return null
    }

    // The name you'd use in conversation: the server's own name if it has one, otherwise
    // the address it lives at, otherwise a bare "this server". Web and company subjects
    // are used as they are.
    fun useKeyName(kind: String, subject: String): String {
        if (kind == "web" || kind == "company") return subject
        serverFor(subject)?.name?.takeIf { it.isNotBlank() }?.let { return it }
        // A linked server matches on either its id or its serverId; its blank name falls back to
        // its address.
        val known = linkServers.firstOrNull { it.id == subject || it.serverId == subject }
        (known?.name?.takeIf { it.isNotBlank() } ?: known?.address)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        return "this server"
    }

    // The question shown while LibreVault waits for a yes or no.
    fun useKeyTitle(kind: String, subject: String): String {
        if (kind == "web") return "Let ZalvoTix sign in to $subject with your saved login?"
        return KeyWords.title(useKeyName(kind, subject))
    }

    fun useKeyBody(kind: String, subject: String, task: String): String {
        return KeyWords.body(useKeyName(kind, subject), task) +
            " It is not a password you have to type: LibreVault passes the saved key to the app and does not show it. You won't be asked again for this server."
    }

    fun pendingTitle(i: GateItem): String = useKeyTitle(i.kind, i.subject)

    fun pendingBody(i: GateItem): String = useKeyBody(i.kind, i.subject, i.task)

    /**
     * The pending item is read before gate.allow(), and its kind and subject are remembered for
     * good.
     */
    fun allowPending() { val p = gate.pending; if (p != null) rememberAllow(p.kind, p.subject); gate.allow(); backToCaller() }

    // One "kind subject" line per permanent allowance.
    private val allowedReadsFile: File
        get() = File(platform.dataDir, "allowed-reads.txt")

    /**
     * A missing or unreadable file counts as not allowed.
     */
    fun allowedForever(kind: String, subject: String): Boolean = runCatching {
        allowedReadsFile.takeIf { it.isFile }?.readLines()?.contains("$kind $subject") == true
    }.getOrDefault(false)

    fun rememberAllow(kind: String, subject: String) {
        // A blank subject or one holding a newline would break the one-pair-per-line file; pairs
        // already listed are not added twice.
        if (subject.isBlank() || '\n' in subject || allowedForever(kind, subject)) return
        runCatching { PrivateFiles.append(allowedReadsFile, "$kind $subject\n") }
    }

    fun denyPending()  { gate.deny(); backToCaller() }

    // ===== OUTSIDE CONTROL: questions asked for callers outside the app =====

    // Brings the app forward and waits for the answer; no answer in time counts as no.
    fun ask(title: String, body: String, waitMs: Long = 60_000, nudge: Nudge? = null): Boolean {
        autoAnswer?.let { return it }   // headless test
        openedByCaller = true
        platform.bringForward(nudge ?: NudgeText.question(title))
        val c = ControlAsk(title, body); controlAsk = c
        // A timeout or any other failure counts as no. Only this question's own slot is cleared,
        // so a newer question set meanwhile stays.
        return try { c.answer.get(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
               catch (e: Exception) { false } finally { if (controlAsk === c) controlAsk = null }
    }

    // The same question for connecting a machine: its own timeout and its own deny label,
    // one question at a time.
    private val cliAskLock = Any()
    /**
     * askMachine and askWithTen share one lock, so a second question waits until the first is
     * answered or times out.
     */
    fun askMachine(title: String, body: String, waitMs: Long): Boolean = synchronized(cliAskLock) {
        autoAnswer?.let { return it }   // headless test
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val c = ControlAsk(title, body, denyLabel = "Don't allow"); controlAsk = c
        try { c.answer.get(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
        catch (e: Exception) { false } finally { if (controlAsk === c) controlAsk = null }
    }

    // ===== FOR THE MACHINE VERBS =====

    internal fun machineLink(): ZalvoTixLink? = link

    // One name book per server, in a file named after the safe characters of its id.
    internal fun nameBook(v: ServerView): FileNameBook =
        nameBooks.getOrPut(v.conn.id) {
            // Only letters, digits, '-' and '_' are kept, capped at 64; for example "srv.01/eu"
            // becomes "srv01eu".
            val safeId = v.conn.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            FileNameBook(File(platform.dataDir, "names/" + safeId.take(64) + ".txt"))
        }

    // The people directory for ONE server, answered through the linked ZalvoTix app.
    internal fun directoryOf(v: ServerView): Directory {
        return Directory { find, emails ->
            val link = link
            if (link == null) PeopleReplies.failed("No ZalvoTix app is linked to LibreVault on this device.")
            else PeopleAsk.ask(
                v.name,
                PeopleAsk.ids(
                    keyring?.server(v.conn.id)?.sid.orEmpty(),
                    linkServers.toList(),
                    { l: VaultLinkServer -> l.vaultUrl.isNotBlank() && v.conn.addresses.contains(normalise(l.vaultUrl)) },
                    listOf(v.linkId, v.conn.linkId),
                )
            ) { id -> link.people(id, find, emails) }
        }
    }

    private val wall: () -> Long
    internal fun nowMs(): Long = wall()

    // Ten minutes is only granted when the question offered it.
    fun answerAsk(yes: Boolean, tenMinutes: Boolean = false) {
        val c = controlAsk
        if (c != null) {
            // Ten minutes needs all three: a yes, the person choosing it, and the question
            // offering it.
            c.ten = yes && tenMinutes && c.offerTen
            c.answer.complete(yes)
        }
        // Cleared even when no question was waiting, and the caller is still sent back.
        controlAsk = null
        backToCaller()
    }

    // Like `ask`, but the person may allow for ten minutes at once.
    fun askWithTen(title: String, body: String, waitMs: Long = 60_000): CliAnswer = synchronized(cliAskLock) {
        // A test answer never gives TEN_MINUTES.
        autoAnswer?.let { return if (it) CliAnswer.ONCE else CliAnswer.DENY }   // headless test
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val c = ControlAsk(title, body, offerTen = true); controlAsk = c
        try {
            if (c.answer.get(waitMs, TimeUnit.MILLISECONDS)) {
                if (c.ten) CliAnswer.TEN_MINUTES else CliAnswer.ONCE
            } else CliAnswer.DENY
        } catch (e: Exception) { CliAnswer.DENY } finally { if (controlAsk === c) controlAsk = null }
    }

    // Servers that are open and done loading.
    private fun cliOpen(): List<ServerView> =
        servers.filter { it.access is Access.Opened && !it.loading }

    fun cliOpenNames(): List<String> = cliOpen().map { it.name }

    // The open server with the given name (trimmed, case ignored), or the first open one
    // when no name is given.
    fun cliTarget(vault: String? = null): ServerView? {
        val open = cliOpen()
        // A null or blank name picks the first open server.
        if (vault.isNullOrBlank()) return open.firstOrNull()
        return open.firstOrNull { it.name.trim().equals(vault.trim(), ignoreCase = true) }
    }

    // Saves an item from the terminal into an open server, in the named folder, which is
    // created when missing. Null when locked or no server is open.
    fun cliStore(item: VaultItem, vault: String? = null, folder: String? = null): CliStored? {
        keyring ?: return null
        val v = cliTarget(vault) ?: return null
        var created = false
        // The folder is looked up first without creating it; only when it is missing is it made,
        // and only then is folderTick bumped and created set. If neither works the item goes to ""
        // and unknownFolder reports it.
        val folderId = if (folder.isNullOrBlank()) "" else {
            v.vault.folderId(folder, create = false)
                ?: v.vault.folderId(folder)
                    ?.also { v.folderTick++; created = true }
                ?: ""
        }
        val result = saveNow(v, item.copy(folderId = folderId))
        val where =
            if (folderId.isEmpty()) null
            else v.vault.folders()[folderId] ?: folder!!.trim()
        // A folder was named but could neither be found nor made.
        val unknownFolder = !folder.isNullOrBlank() && folderId.isEmpty()
        return CliStored(v.name, result is Saved.Waiting, where, created, unknownFolder)
    }
}
