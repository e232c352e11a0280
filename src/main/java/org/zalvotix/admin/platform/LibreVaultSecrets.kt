/*
 * Reads and writes secrets through a LibreVault bridge, and caches what it learns so that the UI
 * thread never waits on the bridge. Most reads start with a cached "hello" reply from
 * hello()/fetchHello(), which decides status, readiness and lock state. Secret reads then go
 * through readOne() or call(). Their results are kept in per-key maps: kept, held, absent and
 * unsure, with retry times in askedAt, all keyed "KIND:id". A new vault revision, a lock or a
 * change in readiness clears parts of these maps. Allow replies drive allowState, and a background
 * waiter polls hello until the allow resolves or WAIT_MS runs out.
 */
package org.zalvotix.admin.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.web.FillLookup

/**
 * [ServerSecrets] backed by LibreVault, spoken to over a [VaultTransport].
 * Asking has a price, so unanswered reads are not repeated before a floor
 * (see [NEG_MS]) and a refusal may open LibreVault for the person to act on.
 */
class LibreVaultSecrets(
    raw: VaultTransport,
    /** Injected clock. */
    private val now: () -> Long,
) : ServerSecrets {

    /**
     * Wraps the raw transport twice. The UiGuard predicate is true only on the UI thread with
     * strictUi set. The third lambda is false on a thread inside waitForAllow's polling; otherwise
     * it is true when a person asked within PERSON_MS or EditionAsk reports an active ask. Every
     * reply is offered to sawReply. The lambdas read fields declared later in the class, but only
     * when they are invoked.
     */
    private val transport: VaultTransport = EditionStamp(
        UiGuard(raw, { onUiThread() && strictUi }),
        now,
        { polling.get() != true && (byPerson() || EditionAsk.active(now())) },
        { r, z -> sawReply(r, z) }, { asEdition })

    /**
     * Defaults to false, so until the host replaces it, every read takes the blocking path.
     */
    internal var onUiThread: () -> Boolean = { false }

    /**
     * Invoked only through bump(), which swallows anything it throws.
     */
    @Volatile internal var onChanged: () -> Unit = {}

    /**
     * Receives (kind, id, held) when get() or save() learns that a disk or root password is held
     * or missing; exceptions are swallowed.
     */
    @Volatile internal var onFact: (SecretKind, String, Boolean) -> Unit = { _, _, _ -> }

    /** This edition's name and package id as LibreVault shows them; null for the stock build. */
    internal var asEdition: Pair<String, String>? =
        if (Brand.isStock) null
        else Brand.name to Brand.packageId

    /**
     * Replaceable so that waitForAllow and the bridge start-up wait in firstKeyring can run
     * without real delays.
     */
    internal var sleep: (Long) -> Unit = { Thread.sleep(it) }

    /**
     * Runs the allow waiter on a daemon thread, so a pending wait never keeps the process alive.
     */
    internal var spawn: (() -> Unit) -> Unit = { w ->
        val thread = Thread({ w() }, "vault-allow-wait")
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Together with onUiThread, decides the UiGuard predicate.
     */
    @Volatile var strictUi: Boolean = false

    /**
     * Only revisions from an ok, unlocked hello land here; any later different value empties every
     * cache.
     */
    @Volatile private var lastRev: String? = null

    /** Secrets read back, by "KIND:id". */
    private val kept = ConcurrentHashMap<String, String>()

    /** Servers the bridge currently answers to; empty when it cannot be asked. */
    fun servers(): List<VaultServer> =
        call("servers", VaultRequest())?.takeIf { it.ok }?.servers ?: emptyList()

    /**
     * Mirrors the notAllowed flag of the latest reply seen by sawReply.
     */
    @Volatile var notAllowed: Boolean = false
        private set

    /**
     * NONE unless sawReply saw a declined, waiting, refused or pending-allow reply; waitForAllow
     * resets a wait that outlives its time limit.
     */
    @Volatile var allowState: AllowState = AllowState.NONE
        private set

    /**
     * Time WAITING was entered, or -1; used to keep a wait alive for WAIT_MS when later replies
     * say nothing.
     */
    @Volatile private var waitingSince: Long = -1L

    /**
     * The last readiness reported, so onReadyChanged fires only when it changes from one value to
     * the other.
     */
    @Volatile private var wasReady = false

    private fun bump() {
        // Listener errors are contained here so a failing UI callback cannot break a secret read.
        runCatching { onChanged() }
    }

    /**
     * Synchronized so two hellos finishing together cannot both see the old value and notify
     * twice.
     */
    @Synchronized
    private fun setReady(v: Boolean, clearAsked: Boolean = true) {
        // Returning early on an unchanged value keeps remembered misses when nothing has changed.
        if (v == wasReady) return
        wasReady = v
        // Misses are dropped before the listener runs, so a listener that reads again goes back to
        // LibreVault.
        forgetNegatives(clearAsked)
        runCatching { onReadyChanged(v) }
    }

    /** Readiness changed: every remembered miss may be wrong now. Known holdings stay. */
    private fun forgetNegatives(clearAsked: Boolean = true) {
        absent.clear()
        unsure.clear()
        if (clearAsked) askedAt.clear()
        // Only entries recorded as not held are removed; true entries survive.
        held.entries.removeIf { !it.value }
    }

    /** Whether a person asked within the last [PERSON_MS]. */
    private fun byPerson(): Boolean = personAt >= 0 && now() - personAt in 0..PERSON_MS

    /**
     * Something needs approval or an unlock. LibreVault is only opened for a
     * person, and at most once per [NEG_MS].
     */
    private fun asked(why: String) {
        // Set even when nothing is opened, so the UI can show that approval is pending.
        approvalWaiting = true
        // Inside quietly() on this thread, LibreVault is never opened.
        if ((quiet.get() ?: 0) > 0) return
        val n = now()
        // Example: opened at t=0 with NEG_MS 30000. At t=20000 nothing happens; at t=31000 a
        // person-driven ask opens it again. A clock that went backwards gives a negative gap,
        // which also counts as expired.
        if (byPerson() && (openedAt < 0 || n - openedAt !in 0..NEG_MS)) {
            openedAt = n; transport.openUnlock(why)
        }
    }

    /** Drops the cached hello and the retry clocks. */
    fun refresh() {
        // Only a real timestamp becomes -1 (stale). 0, meaning never fetched, is kept so that
        // hello() still does its first blocking fetch.
        if (seenAt > 0) seenAt = -1L
        askedAt.clear(); openedAt = -1L; approvalWaiting = false
    }

    /**
     * Time of the last person() call, or -1.
     */
    @Volatile private var personAt = -1L
    /**
     * When LibreVault was last opened by asked(), or -1.
     */
    @Volatile private var openedAt = -1L
    /**
     * Set by fetchHello when the opening state is first seen, and reset to -1 once it ends.
     */
    @Volatile private var openingSince = -1L

    /** Marks that a person is asking right now. */
    fun person() { personAt = now() }
    /**
     * Ends the PERSON_MS window early.
     */
    fun clearPerson() { personAt = -1L }

    /**
     * True for keys whose reply said not ready, or said none while vaults were still opening.
     */
    fun isUnsure(kind: SecretKind, id: String): Boolean = unsure.contains("${kind.name}:$id")

    /**
     * Reset to 0 by a hello that is ok, has a vault and is unlocked; any other hello adds one.
     * lockedFirm needs at least 2.
     */
    private var failedLooks = 0  // consecutive hellos with no usable reply

    /**
     * Set by the first fetchHello, whatever it returned; before that, lockedFirm is false.
     */
    @Volatile var everAnswered: Boolean = false
        private set

    /**
     * Cleared by refresh, a successful readOne, or any ok reply in get().
     */
    @Volatile var approvalWaiting: Boolean = false
        private set

    /**
     * Sent as the task of key, account and root reads, and used as the open reason for "root"
     * calls and in readOne.
     */
    @Volatile var task: String = "A task in the ${Brand.name} app"

    /**
     * The message from the last readOne; null after a secret was read or a none answer was
     * believed.
     */
    @Volatile var note: String? = null

    /** A "none" answer is only believed while LibreVault is not still opening its vaults. */
    private fun believeNone() = !opening

    /** Runs [block] without letting it open LibreVault. */
    fun <T> quietly(block: () -> T): T {
        // A per-thread counter, so nested quietly() calls stack and only the outermost exit brings
        // it back to zero.
        quiet.set((quiet.get() ?: 0) + 1)
        // Restored in finally, so a throwing block cannot leave the thread quiet.
        try { return block() } finally { quiet.set((quiet.get() ?: 1) - 1) }
    }

    /**
     * Either the last hello or a locked reply made up by call()/readOne after a needsUnlock
     * answer.
     */
    @Volatile private var seen: VaultReply? = null
    /**
     * False when the transport was not present at the last look; most getters then report unknown
     * or locked.
     */
    @Volatile private var seenPresent = false
    /**
     * 0 = never fetched, -1 = stale, otherwise the fetch time.
     */
    @Volatile private var seenAt = 0L
    /**
     * Allows at most one background hello refresh at a time.
     */
    @Volatile private var refreshing = false

    /**
     * Compose state bumped whenever allowState or notAllowed changes, so observers recompose.
     */
    var changes by mutableIntStateOf(0)
        private set

    /**
     * deliberate comes from the transport callback. With it, a not-allowed reply without an allow
     * state counts as a wait. Example: a wait began 100 s ago and a quiet not-allowed reply
     * arrives. 100000 ≤ WAIT_MS keeps WAITING; at 301 s the state falls to NONE.
     */
    private fun sawReply(r: VaultReply, deliberate: Boolean) {
        val before = allowState to notAllowed
        if (r.notAllowed) {
            notAllowed = true
            val state = when {
                r.allowState == "declined" -> AllowState.DECLINED
                r.allowState == "waiting" -> AllowState.WAITING
                r.allowToken != null -> AllowState.WAITING
                r.allowState == null && deliberate -> AllowState.WAITING
                allowState == AllowState.DECLINED -> AllowState.DECLINED
                // keep a wait that started recently
                allowState == AllowState.WAITING && waitingSince >= 0 &&
                    now() - waitingSince in 0..WAIT_MS -> AllowState.WAITING
                else -> AllowState.NONE
            }
            // The start time is stamped only when entering WAITING, so repeated waiting replies
            // cannot stretch the window.
            if (state == AllowState.WAITING && allowState != AllowState.WAITING) waitingSince = now()
            allowState = state
        } else if (r.error == "refused") {
            // A refused reply is not a pending allow, so any wait start time is dropped.
            notAllowed = false; allowState = AllowState.REFUSED
            waitingSince = -1L
        } else {
            notAllowed = false; allowState = AllowState.NONE
            waitingSince = -1L
        }
        // The counter moves only on an actual change of the (state, notAllowed) pair.
        if (before != (allowState to notAllowed)) changes++
        if (allowState == AllowState.WAITING) startWaiting()
    }

    /**
     * Ensures that only one waiter thread runs; reset in finally when it ends.
     */
    @Volatile private var waiter = false

    private fun startWaiting() {
        if (waiter) return
        waiter = true
        spawn {
            try { waitForAllow() } finally { waiter = false }
        }
    }

    /** Polls LibreVault while an allow is pending, for at most [maxMs]. */
    internal fun waitForAllow(maxMs: Long = WAIT_MS, stepMs: Long = 2_000) {
        val t0 = now()
        // Stops as soon as any reply moves allowState off WAITING, or after maxMs. A clock that
        // jumps backwards also ends the loop.
        while (allowState == AllowState.WAITING && now() - t0 in 0 until maxMs) {
            sleep(stepMs)
            // Marks this thread as polling, so the transport's third lambda is false for these
            // hellos.
            polling.set(true)
            // After the loop, a wait that is still open is cleared and counted as a change.
            try { fetchHello() } finally { polling.set(false) }
        }
        // Nothing answered in time: stop showing the wait.
        if (allowState == AllowState.WAITING) { allowState = AllowState.NONE; changes++ }
    }

    /** Whether LibreVault has a vault; null while it is not reachable. */
    val vaultSetUp: Boolean? get() = if (!seenPresent) null else seen?.hasVault

    /** LibreVault exists on the system but its port is not reachable. */
    val notRunning: Boolean get() = !seenPresent && seenAt > 0 && transport.installed()

    /** Unlocked, but the vaults are still being opened. */
    val opening: Boolean
        get() {
            val r = seen
            // Only an explicit ready == false counts as opening; a reply without the field does
            // not.
            return seenPresent && r != null && r.ok && r.hasVault && r.unlocked && r.ready == false
        }

    /**
     * True for the first OPENING_HOLD_MS (3 minutes) after fetchHello first saw the opening state,
     * then false even if opening continues.
     */
    val openingHold: Boolean
        get() {
            val since = openingSince
            return opening && since >= 0 && now() - since in 0 until OPENING_HOLD_MS
        }

    val ready: Boolean
        get() {
            val r = seen
            // Unlike opening, a missing ready field counts as ready here.
            return seenPresent && r != null && r.ok && r.hasVault && r.unlocked && r.ready != false
        }

    /**
     * Called from setReady with each new readiness; exceptions are swallowed.
     */
    @Volatile internal var onReadyChanged: (Boolean) -> Unit = {}

    /**
     * Firmly locked means repeated evidence. If unreachable but installed, it needs two failed
     * looks; if reachable, an ok reply that is still locked is enough. A missing vault or an
     * unlocked one is never firm.
     */
    val lockedFirm: Boolean
        get() {
            if (!everAnswered) return false
            if (!seenPresent) return transport.installed() && failedLooks >= 2
            val r = seen
            if (r != null && r.ok && !r.hasVault) return false
            if (r != null && r.ok && r.unlocked) return false
            // A reachable bridge that gave no reply counts only after two failed looks.
            return r != null || failedLooks >= 2
        }

    /**
     * Nesting depth of quietly() per thread; null is read as 0.
     */
    private val quiet = ThreadLocal<Int?>()

    /** Called with true for the first revision seen, false when it changed. */
    @Volatile internal var onVaultChanged: (Boolean) -> Unit = {}

    /** Cached hello, refreshed in the background once older than [CACHE_MS]. */
    private fun hello(): VaultReply? {
        val n = now()
        // Example: seenAt=10000. At now=12000 the cached reply is returned; at 14000 (over
        // CACHE_MS) a refresh starts.
        if (seenAt > 0 && n - seenAt in 0..CACHE_MS) return seen
        // Only the very first fetch blocks, and never on the UI thread.
        if (seenAt == 0L && !onUiThread()) return fetchHello()
        if (!refreshing) {
            refreshing = true
            transport.background {
                try { fetchHello() } finally { refreshing = false }
            }
        }
        // Returns the older reply (possibly null) while the background refresh runs.
        return seen
    }

    private fun fetchHello(): VaultReply? {
        val n = now()
        // When the bridge is not present, nothing is asked and the reply is recorded as null.
        val present = transport.present()
        val reply = if (present) transport.ask("hello", VaultRequest()) else null
        val old = seen
        // A snapshot of what listeners care about, compared after the update to decide whether to
        // bump.
        val before = listOf(seenPresent, old?.unlocked, old?.hasVault, old?.ready)
        seenPresent = present
        seen = reply
        seenAt = n
        everAnswered = true
        if (reply != null) {
            // Revisions are trusted only from ok, unlocked replies.
            reply.rev?.takeIf { reply.ok && reply.unlocked }?.let { sawRev(it) }
        }
        failedLooks = if (reply != null && reply.ok && reply.hasVault && reply.unlocked) 0 else failedLooks + 1
        if (opening) {
            if (openingSince < 0) openingSince = n
        } else {
            openingSince = -1L
        }
        // Readiness follows every hello, so a lock or unlock seen here clears remembered misses.
        setReady(ready)
        if (before != listOf(present, reply?.unlocked, reply?.hasVault, reply?.ready)) bump()
        return reply
    }

    private fun sawRev(rev: String) {
        val last = lastRev
        // Same revision: no cache is touched.
        if (last == rev) return
        lastRev = rev
        if (last != null) {
            // The first revision after start-up clears nothing; any later change discards every
            // cached secret and miss.
            kept.clear(); askedAt.clear(); held.clear(); absent.clear(); unsure.clear()
        }
        // The listener gets true for the first revision and false for a change.
        runCatching { onVaultChanged(last == null) }
        if (last != null) bump()
    }

    /** Changes LibreVault reports for [serverId]; null when they cannot be read. */
    fun changes(serverId: String): List<VaultChange>? {
        // Reading changes blocks on the bridge, so UI-thread calls get null at once.
        if (serverId.isBlank() || onUiThread()) return null
        if (!transport.present()) return null
        val reply = transport.ask("changes", VaultRequest(serverId = serverId)) ?: return null
        return if (reply.ok) reply.changes else null
    }

    /**
     * Null counts as not polling, because the lambda tests != true.
     */
    private val polling = ThreadLocal<Boolean>()

    /** One line describing the last reading, for diagnosis. */
    val why: String
        get() {
            // installed() is wrapped so building this line never throws; the error text is cut to
            // 60 characters.
            val r = seen; val present = seenPresent; val installed = runCatching { transport.installed() }.getOrDefault(false)
            return "present=$present installed=$installed answered=${r != null} ok=${r?.ok} vault=${r?.hasVault} " +
                "unlocked=${r?.unlocked} vaultsReady=${r?.ready} error=${r?.error?.take(60)} notAllowed=$notAllowed allow=$allowState"
        }

    override val status: SecretsStatus get() {
        // Uses the cached hello, so the status can be up to CACHE_MS old, or older while a refresh
        // is running.
        val r = hello()
        // Unreachable but installed counts as locked, not missing.
        if (!seenPresent) {
            // Installed but unreachable may just be locked.
            return if (transport.installed()) SecretsStatus.LOCKED else SecretsStatus.NOT_INSTALLED
        }
        // Reachable but not ok, without a vault, or still locked, all count as LOCKED.
        return if (r?.ok == true && r.hasVault && r.unlocked) SecretsStatus.AVAILABLE else SecretsStatus.LOCKED
    }

    /**
     * The common path for reads and saves that are not cached. An absent bridge marks not ready;
     * approval or unlock needs open LibreVault for a person. Any other reply marks the hello
     * stale, so the next status fetches again.
     */
    private fun call(method: String, request: VaultRequest): VaultReply? {
        if (!transport.present()) {
            seenPresent = false
            setReady(false)
            return null
        }
        val r = transport.ask(method, request)
        // why(method) chooses the reason shown in LibreVault.
        if (r?.needsApproval == true) asked(why(method))
        else if (r?.needsUnlock == true) {
            // Remember that LibreVault is locked until the next hello.
            seen = VaultReply(ok = true, hasVault = r.error == "locked", unlocked = false)
            // hasVault is true only when the error is "locked", so an unlock reply with another
            // error reads as no vault until the next hello.
            seenAt = now(); seenPresent = true
            // Retry clocks are kept, so a locked bridge is not asked again before each key's
            // floor.
            kept.clear(); setReady(false, clearAsked = false)
            asked(why(method))
        }
        else if (seenAt > 0) seenAt = -1L
        return r
    }

    /** The reason shown in LibreVault when it is opened for [method]. */
    private fun why(method: String): String = when (method) {
        "disk" -> "to unlock a server's disk"
        "root" -> task
        "save" -> "to keep a new password"
        else -> "to continue"
    }

    /** When each "KIND:id" may be asked for again. */
    private val askedAt = ConcurrentHashMap<String, Long>()

    /** Whether a "KIND:id" is known to be held. */
    private val held = ConcurrentHashMap<String, Boolean>()

    /**
     * Keys believed missing from LibreVault.
     */
    private val absent: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Keys with a background probe running; add() returning false stops duplicates.
     */
    private val probing: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Keys whose none answer came while vaults were opening, so their absence is not trusted.
     */
    private val unsure: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private fun readOne(
        kind: SecretKind,
        id: String,
        method: String,
        request: VaultRequest,
    ): String? {
        // Every cache for this read uses this key, e.g. "SSH_KEY:srv1".
        val k = "${kind.name}:$id"
        val status = this.status
        if (status != SecretsStatus.AVAILABLE) {
            // Any status other than AVAILABLE discards cached secrets and retry times, so the next
            // read goes back to LibreVault.
            kept.clear(); askedAt.clear()
            if (status == SecretsStatus.LOCKED) {
                note = LibreVaultNeeded_UNLOCK
                asked(task)
            }
            return null
        }
        // A kept secret answers without touching the bridge.
        kept[k]?.let { return it }
        val nw = now()
        // Before its retry time, a key returns null without asking.
        askedAt[k]?.let { if (nw < it) return null }
        if (!transport.present()) return null
        val r = transport.ask(method, request)
        // Example: a person asked 3 s ago and approval is needed, so the retry is in 30 s; a
        // background read waits 300 s. A null reply waits 8 s and not-ready waits 4 s.
        val floor = if (byPerson()) NEG_MS else BACKGROUND_NEG_MS
        askedAt[k] = nw + when {
            r == null -> SILENT_NEG_MS
            r.notReady -> NOT_READY_MS
            r.needsApproval || r.needsUnlock || !r.ok -> floor
            else -> NEG_MS
        }
        when {
            r == null -> note = "LibreVault didn't answer."
            r.notReady -> {
                unsure.add(k)
                note = NOT_READY_NOTE
            }
            r.needsApproval -> {
                asked(task)
                note = "Allow ${Brand.name} in LibreVault to continue."
            }
            r.needsUnlock -> {
                seen = VaultReply(ok = true, hasVault = r.error == "locked", unlocked = false)
                seenAt = nw
                kept.clear(); setReady(false, clearAsked = false)
                note = LibreVaultNeeded_UNLOCK
                asked(task)
            }
            r.saysNone -> {
                // A none answer while vaults are still opening becomes unsure, with a 4 s retry
                // that overrides the floor set above.
                if (believeNone()) {
                    absent.add(k); unsure.remove(k)
                    note = null
                } else {
                    unsure.add(k)
                    askedAt[k] = nw + NOT_READY_MS
                    note = NOT_READY_NOTE
                }
            }
            !r.ok -> note = "LibreVault did not give that out. Open LibreVault to allow it."
            else -> {
                // An empty secret is treated as no secret.
                val secret = r.secret?.takeIf { it.isNotEmpty() }
                if (secret != null) {
                    kept[k] = secret
                    absent.remove(k); unsure.remove(k); askedAt.remove(k)
                    note = null
                    approvalWaiting = false
                    return secret
                }
                // An ok reply without a secret is remembered as absent only when none can be
                // believed.
                if (believeNone()) absent.add(k)
            }
        }
        return null
    }

    /**
     * The part before the first ':', or the whole id when there is none; "srv1:disk" gives "srv1".
     */
    private fun serverOf(id: String): String = id.substringBefore(':')

    override fun saveForAllDevices(id: String, value: String): Boolean {
        if (id.isBlank() || value.isEmpty()) return false
        // Saved locally first; the servers below are tried even when this fails.
        val saved = save(SecretKind.COMPANY_KEY, id, value)
        val all = servers()
        val onConnector = all.filter { it.onConnector }
        var anywhere = false
        // Servers on a connector are preferred; when there are none, every server is used.
        for (server in onConnector.ifEmpty { all }) {
            val r = call("save", VaultRequest(serverId = server.id,
                records = listOf(VaultRecord("company", value, id)), account = id))
            // Because && binds tighter than ||, a server counts when the reply is ok and either
            // saved or waiting is set.
            if (r == null || !r.ok || !r.saved && r.waiting == null) continue
            anywhere = true
        }
        // Any one server accepting is enough to cache the value and drop the miss.
        if (anywhere) {
            absent.remove("COMPANY_KEY:$id")
            kept["COMPANY_KEY:$id"] = value
        }
        // True if either the local save or any server save worked.
        return saved || anywhere
    }

    /** UI-thread read: only kept keys answer at once, the rest is probed in the background. */
    private fun uiGet(kind: SecretKind, id: String): String? {
        val k = "${kind.name}:$id"
        // Only SSH and company keys are answered from memory; disk and root passwords always
        // return null here.
        if (kind == SecretKind.SSH_KEY || kind == SecretKind.COMPANY_KEY) {
            kept[k]?.let { return it }
        }
        // The background probe may fill held and call bump, so the UI asks again later.
        probe(kind, id)
        return null
    }

    private fun probe(kind: SecretKind, id: String) {
        val k = "${kind.name}:$id"
        val n = now()
        // Respects the same retry time as readOne.
        askedAt[k]?.let { if (n < it) return }
        if (!probing.add(k)) return
        transport.background {
            try {
                val before = held[k]
                // Runs inside quietly, so a background probe never opens LibreVault.
                val has = quietly { get(kind, id) } != null
                held[k] = has
                if (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD) {
                    // Disk and root reads do not set retry times in get(), so they are set here:
                    // 30 s when held, 4 s when unsure, otherwise 300 s.
                    askedAt[k] = now() + if (has) NEG_MS else if (unsure.contains(k)) NOT_READY_MS else BACKGROUND_NEG_MS
                }
                // Listeners are told only when the answer changed; the first answer differs from
                // null and always bumps.
                if (before != has) bump()
            } finally {
                probing.remove(k)
            }
        }
    }

    override fun has(kind: SecretKind, id: String): Boolean {
        if (onUiThread()) {
            probe(kind, id)
            // UI-thread answers come from earlier probes and saves only, so they may lag until the
            // probe finishes.
            return held["${kind.name}:$id"] == true || kept.containsKey("${kind.name}:$id")
        }
        // Off the UI thread this is a full read, and may open LibreVault or set note.
        val has = get(kind, id) != null
        held["${kind.name}:$id"] = has
        return has
    }

    override fun get(kind: SecretKind, id: String): String? {
        if (onUiThread()) return uiGet(kind, id)
        // Disk passwords whose id contains ':' are refused before any request.
        if (id.isBlank() || (id.contains(':') && kind == SecretKind.DISK_PASSWORD)) return null
        if (kind == SecretKind.SSH_KEY) {
            return if (id.contains(':')) null
            else readOne(kind, id, "key", VaultRequest(serverId = id, task = task))
        }
        if (kind == SecretKind.COMPANY_KEY) {
            return readOne(kind, id, "account", VaultRequest(task = task, account = id))
        }
        val method = when (kind) {
            SecretKind.DISK_PASSWORD -> "disk"
            SecretKind.ROOT_PASSWORD -> "root"
            else -> return null
        }
        // Only root reads carry the task text; disk reads send an empty task.
        val r = call(method, VaultRequest(serverId = id,
            task = if (kind == SecretKind.ROOT_PASSWORD) task else "")) ?: return null
        val k = "${kind.name}:$id"
        // Believed none: recorded as missing and reported to onFact as not held.
        if (r.saysNone && believeNone()) {
            absent.add(k); unsure.remove(k)
            runCatching { onFact(kind, id, false) }
        } else if (r.notReady || r.saysNone) {
            unsure.add(k)
        } else if (r.ok && !r.secret.isNullOrEmpty()) {
            absent.remove(k); unsure.remove(k)
            runCatching { onFact(kind, id, true) }
        }
        if (r.ok) approvalWaiting = false
        // Disk and root secrets are returned but never put into kept.
        return if (r.ok) r.secret?.takeIf { it.isNotEmpty() } else null
    }

    override fun save(kind: SecretKind, id: String, value: String): Boolean {
        if (id.isBlank() || value.isEmpty()) return false
        // Maps each kind to the record type that LibreVault stores.
        val type = when (kind) {
            SecretKind.DISK_PASSWORD -> "disk"
            SecretKind.ROOT_PASSWORD -> "root"
            SecretKind.SSH_KEY -> "key"
            SecretKind.COMPANY_KEY -> "company"
        }
        // Company keys are saved by account; other kinds go to the server named by the id's
        // prefix.
        val request = if (kind == SecretKind.COMPANY_KEY) {
            VaultRequest(records = listOf(VaultRecord(type, value, id)), account = id)
        } else {
            VaultRequest(serverId = serverOf(id), records = listOf(VaultRecord(type, value, id)))
        }
        val r = call("save", request) ?: return false
        // A reply with a waiting value counts as saved.
        val saved = r.ok && (r.saved || r.waiting != null)
        val k = "${kind.name}:$id"
        if (saved && (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD)) {
            runCatching { onFact(kind, id, true) }
        }
        if (saved) {
            absent.remove(k)
            held[k] = true
            // Clearing the retry time lets the next probe confirm at once.
            if (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD) askedAt.remove(k)
        }
        if (saved && (kind == SecretKind.SSH_KEY || kind == SecretKind.COMPANY_KEY)) {
            // Only SSH and company keys are kept in memory after a save.
            kept[k] = value
            askedAt.remove(k)
        }
        return saved
    }

    override fun firstKeyring(password: String, code: String): FirstKeyring {
        // Needs a non-empty password and a non-blank code; otherwise nothing is sent.
        if (password.isEmpty() || code.isBlank()) return FirstKeyring.FAILED
        if (!transport.present()) {
            // Starts the bridge when it is installed but not running, then checks every 500 ms for
            // up to START_WAIT_MS (20 s).
            if (!transport.installed() || !transport.startQuietly()) return FirstKeyring.NOT_HERE
            val until = now() + START_WAIT_MS
            while (!transport.present() && now() < until) sleep(500L)
            if (!transport.present()) return FirstKeyring.NOT_HERE
        }
        val r = transport.ask("firstkeyring", VaultRequest(records = listOf(
            VaultRecord("password", password), VaultRecord("code", code)))) ?: return FirstKeyring.NOT_HERE
        val result = when {
            r.ok -> FirstKeyring.DONE
            r.error == "has-keyring" -> FirstKeyring.HAS_KEYRING
            r.error == "unknown" -> FirstKeyring.TOO_OLD
            else -> FirstKeyring.FAILED
        }
        // Runs whatever the result, so the next status reflects the new keyring; hello failures
        // are swallowed.
        refresh()
        runCatching { fetchHello() }
        bump()
        return result
    }

    override fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String): Boolean {
        // The site, username and item id must not be blank and the password must not be empty.
        if (itemId.isBlank() || site.isBlank() || username.isBlank() || password.isEmpty()) return false
        // The login name is cut to 80 characters.
        val r = call("save", VaultRequest(records = listOf(VaultRecord("login", password, name.take(80))),
            site = site, loginId = itemId, username = username)) ?: return false
        return r.ok && (r.saved || r.waiting != null)
    }

    override fun saveWebLogin(
        itemId: String,
        name: String,
        site: String,
        username: String,
        password: String,
        totp: String,
    ): Boolean {
        // The TOTP value must not be blank either.
        if (itemId.isBlank() || site.isBlank() || username.isBlank() || password.isEmpty() || totp.isBlank()) return false
        val r = call("save", VaultRequest(records = listOf(VaultRecord("login", password, name.take(80)),
            VaultRecord("totp", totp)), site = site, loginId = itemId, username = username)) ?: return false
        // Unlike the plain save, a waiting reply is not enough here; only saved counts.
        return r.ok && r.saved
    }

    override fun isAbsent(kind: SecretKind, id: String): Boolean {
        val k = "${kind.name}:$id"
        // A kept secret is never absent.
        if (kept.containsKey(k)) return false
        // While unavailable or still opening, nothing is reported absent.
        if (status != SecretsStatus.AVAILABLE || opening) return false
        if (kind != SecretKind.SSH_KEY && kind != SecretKind.COMPANY_KEY) {
            // get runs first and may add the key to absent before the check.
            return get(kind, id) == null && absent.contains(k)
        }
        get(kind, id)
        // The get refreshes the caches; the result then comes only from absent and kept.
        return absent.contains(k) && !kept.containsKey(k)
    }

    /**
     * Clears local knowledge of one key only; nothing is removed from LibreVault.
     */
    override fun remove(kind: SecretKind, id: String) {
        absent.remove("${kind.name}:$id")
        unsure.remove("${kind.name}:$id")
        held.remove("${kind.name}:$id")
        kept.remove("${kind.name}:$id")
        askedAt.remove("${kind.name}:$id")
    }

    /**
     * Goes through call(), so approval or unlock replies may open LibreVault and other replies
     * mark the hello stale.
     */
    fun forgetServer(serverId: String): Boolean =
        call("forget", VaultRequest(serverId = serverId))?.ok == true

    /** Which of [ids] LibreVault holds; empty when it cannot be asked. */
    fun held(ids: List<String>): Set<String> =
        call("has", VaultRequest(ids = ids))?.takeIf { it.ok }?.held?.toSet() ?: emptySet()

    /**
     * Asks the transport directly, so it never opens LibreVault or marks the hello stale.
     * Unreachable but installed reads as Locked.
     */
    fun webLogins(site: String, privateHosts: Set<String> = emptySet()): FillLookup {
        if (!transport.present())
            return if (transport.installed()) FillLookup.Locked else FillLookup.Absent
        val r = transport.ask("weblogin", VaultRequest(site = site, privateHosts = privateHosts.toList()))
            ?: return FillLookup.Failed
        return when {
            r.ok -> FillLookup.Matches(r.logins)
            r.needsUnlock -> FillLookup.Locked
            else -> FillLookup.Failed
        }
    }

    /** The login [id] for [site]; null when it is missing or LibreVault cannot be asked. */
    fun webCredentials(site: String, id: String, privateHosts: Set<String> = emptySet()): VaultWebLogin? {
        if (!transport.present()) return null
        val r = transport.ask("webfill", VaultRequest(site = site, loginId = id, privateHosts = privateHosts.toList())) ?: return null
        return if (r.ok) r.logins?.firstOrNull { it.id == id } else null
    }

    /** The current one-time code of login [id]; null when there is none or it cannot be read. */
    fun webCode(site: String, id: String, privateHosts: Set<String> = emptySet()): String? {
        if (!transport.present()) return null
        val r = transport.ask("webcode", VaultRequest(site = site, loginId = id, privateHosts = privateHosts.toList())) ?: return null
        return if (r.ok) r.code?.takeIf { it.isNotEmpty() } else null
    }

    /** Opens LibreVault for an explicit request of the person, without reading a secret. */
    fun openUnlock(): Boolean {
        if (!transport.installed()) return false
        // The allow check runs only for an edition build and off the UI thread; it marks a
        // deliberate ask first.
        if (asEdition != null && !onUiThread()) {
            EditionAsk.deliberate(now())
            if (transport.present()) {
                val h = transport.ask("hello", VaultRequest())
                // Not allowed yet: the allow wait takes over instead of opening LibreVault.
                if (h != null && h.notAllowed) {
                    return true
                }
            }
        }
        return transport.openUnlock("to continue")
    }

    private companion object {
        /**
         * Retry floor for reads nobody asked for: 5 minutes.
         */
        const val BACKGROUND_NEG_MS = 300_000L
        /**
         * How long a hello is reused before a refresh.
         */
        const val CACHE_MS = 3_000L
        const val LibreVaultNeeded_UNLOCK = "Unlock LibreVault to continue."
        const val NEG_MS = 30_000L
        const val NOT_READY_MS = 4_000L
        const val NOT_READY_NOTE = "Waiting for LibreVault to open your vaults."
        /**
         * How long openingHold stays true after opening is first seen.
         */
        const val OPENING_HOLD_MS = 180_000L
        /**
         * How long after person() an ask counts as a person's.
         */
        const val PERSON_MS = 8_000L
        const val SILENT_NEG_MS = 8_000L
        const val START_WAIT_MS = 20_000L
        /**
         * Longest allow wait, both for polling and for keeping a quiet wait.
         */
        const val WAIT_MS = 300_000L
    }
}
