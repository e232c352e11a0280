package org.zalvotix.vault.core

import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

const val DEFAULT_ITERATIONS = 600_000

const val ACCOUNT_ITERATIONS = 600_100

const val DEFAULT_EMAIL = ""

/** One vault on one server, with this device's copy of it. When the server can't be reached it opens
 *  through a standby copy, or from the copy kept on this device. */
class ServerVault(
    config: ServerConfig,
    private val http: Http,
    private val store: CopyStore,
    private val deviceId: String = UUID.randomUUID().toString(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val copyHttp: (CopyEndpoint) -> Http = {
        PinnedHttp(it.certSha256, strict = true, connectMs = 3000, readMs = 3000)
    },
    probeHttp: Http? = null,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val deviceType: Int = 8,
) {
    var config: ServerConfig = config
        private set

    val syncDomains: BwClient.SyncDomains get() = client.syncDomains
    // Uses the address given at construction; later config changes don't move it.
    private val client = BwClient(http, config.address, deviceId, deviceType = deviceType)
    // Used only to check whether the main server answers.
    private val probeClient = BwClient(probeHttp ?: http, config.address, deviceId, deviceType = deviceType)
    // Read once at construction, keyed by config.id.
    private var copy: DeviceCopy? = store.read(config.id)?.let { DeviceCopy.parse(it) }

    /** Name of the standby the vault was opened through (null when the main server answered). **/
    var viaCopy: String? = null
        private set
    /** The standby the vault was opened through (null when the main server answered). **/
    var activeStandby: CopyEndpoint? = null
        private set

    /** True when a standby presented a certificate other than the pinned one. **/
    var copyCertificateWrong: Boolean = false
        private set

    private var key: UserKey? = null
    /** True while the main server can't be reached. **/
    var offline: Boolean = false
        private set

    /** How many entries the last listing couldn't read. **/
    @Volatile
    var unreadable = 0
        private set

    /** When the copy that was opened was last filled. **/
    var viaCopyAt = 0L
        private set

    private var standbyClient: BwClient? = null
    private var password: String? = null

    // Half of Long.MIN_VALUE so that clock() minus it cannot overflow.
    private var standbyRefreshAt = Long.MIN_VALUE / 2

    /** Org keys decrypted for a given user key, org key list and private key. **/
    private var orgCache: Triple<UserKey, Pair<List<Pair<String, String>>, String>, Map<String, UserKey>>? = null

    /** When the main server last failed to answer. **/
    private var lastMainFailAt = Long.MIN_VALUE / 2

    /** How many probes in a row found the main server up while the vault was open through a standby. **/
    private var upStreak = 0
    private var upFirstAt = 0L

    val isOpen: Boolean get() = key != null

    val syncedAt: Long get() = copy?.syncedAt ?: 0L

    /** How many changes wait to be sent to the server. **/
    val waiting: Int get() = copy?.queue?.size ?: 0

    val replaced: List<String> get() = copy?.replaced ?: emptyList()

    val hasCopy: Boolean get() = copy != null

    fun setStandbys(list: List<CopyEndpoint>) {
        config = config.copy(standbys = list)
        // An empty list drops the standby state; a non-empty one leaves the current session on its
        // standby.
        if (list.isEmpty()) { viaCopy = null; activeStandby = null; copyCertificateWrong = false }
    }

    fun setCopyEndpoint(ep: CopyEndpoint?) = setStandbys(listOfNotNull(ep))

    /** The main server's revision, or null when the vault is locked, offline or the server can't be asked. */
    fun mainRevision(): Long? = if (key == null || offline) null
        else try { client.revisionDate() } catch (_: IOException) { null } catch (_: ServerRefused) { null }

    private fun markOnline() { offline = false; viaCopy = null; activeStandby = null; standbyClient = null; upStreak = 0 }
    private fun markOffline() { offline = true; lastMainFailAt = clock(); upStreak = 0 }

    /** The main server failed to answer a short while ago. **/
    private fun mainKnownDown(): Boolean = offline && clock() - lastMainFailAt < KNOWN_DOWN_MS

    private fun persist() { copy?.let { store.write(config.id, it.toJson()) } }

    /** Open the vault. **/
    fun open(password: String, twoStepCode: String? = null): Open {
        // Session state is cleared first, so an open that fails on every path leaves the vault
        // locked.
        key = null; viaCopy = null; activeStandby = null; standbyClient = null
        // The check uses probeClient; a refusal still counts as the server answering.
        mainDownReason()?.let { reason ->
            markOffline()
            return openWithoutMain(password, reason, twoStepCode)
        }
        return try {
        val kdf = client.prelogin(config.email)
        val mainKey = try { BwCrypto.masterKey(password, config.email, kdf) } catch (e: UnsupportedKdf) { return Open.Refused(e.why) }
        val answer = try {
            client.login(config.email, mainKey, password, twoStepCode)
        } catch (e: TwoFactorRequired) {
            // A code that was given and still gets this answer was wrong.
            return if (twoStepCode == null) Open.NeedsCode(e.totp) else Open.WrongCode
        } catch (e: ServerRefused) {
            // A wrong password never falls back to this device's copy.
            if (e.code == 400 || e.code == 401) return Open.WrongPassword
            return refusedKeepCopy(password, e)
        }
        // A key that can't be unwrapped also means a wrong password.
        val userKey = try { BwCrypto.unwrapUserKey(answer.wrappedKey, mainKey) } catch (_: BadKeyException) { return Open.WrongPassword }

        key = userKey
        this.password = password

        // The first online open creates an empty copy, which replayAndRefresh then fills.
        val existing = copy ?: DeviceCopy(kdf, answer.wrappedKey, emptyList()).also { copy = it }
        // Updated so a later open without the server uses the current password and KDF.
        existing.kdf = kdf
        existing.wrappedKey = answer.wrappedKey

        offline = false
        copyCertificateWrong = false
        upStreak = 0
        Open.Online(replayAndRefresh())
        } catch (e: IOException) {
            markOffline()
            openWithoutMain(password, e.message ?: "no connection", twoStepCode)
        } catch (e: ServerRefused) {
            refusedKeepCopy(password, e)
        }
    }

    /** The server refused us: show this device's copy if there is one, else report the refusal. **/
    private fun refusedKeepCopy(password: String, e: ServerRefused): Open {
        KeyLog.info("vault ${config.id}: the server refused (${e.code}), " +
            if (copy == null) "no copy on this device yet" else "showing this device's copy")
        copy ?: return Open.Refused(e.message ?: "")
        val off = openOffline(password, "the server refused (${e.code})")
        // A copy that won't open with this password gives the server's refusal, not WrongPassword.
        return if (off is Open.Offline) off else Open.Refused(e.message ?: "")
    }

    /** Why the main server can't be reached, or null when it answers. **/
    private fun mainDownReason(): String? = try {
        probeClient.prelogin(config.email)
        null
    } catch (e: IOException) {
        e.message ?: "no connection"
    } catch (_: ServerRefused) {
        null
    }

    /** Open through the standbys, falling back to this device's copy. **/
    private fun openWithoutMain(password: String, reason: String, twoStepCode: String?): Open {
        if (config.standbys.isNotEmpty()) {
            return when (val ct = openOnStandbys(password, twoStepCode)) {
                is CopyTry.Opened -> Open.Offline(reason, ct.ep.backupName, viaCopyAt)
                is CopyTry.NeedsCode -> if (twoStepCode == null) Open.NeedsCode(ct.totp) else Open.WrongCode
                is CopyTry.Wrong -> {
                    openOffline(password, reason).let {
                        // Both the standby and this device turned down the password, or there is
                        // no copy here; the standby's name is reported.
                        if (it is Open.WrongPassword || it is Open.Unreachable) Open.WrongOnCopy(ct.name) else it
                    }
                }
                CopyTry.Skip -> openOffline(password, reason)
            }
        }
        // Also reached when no standbys are configured.
        return openOffline(password, reason)
    }

    /** Asks every standby for its status at once; one that doesn't answer within [PROBE_LIMIT_MS] counts as unreachable. **/
    private fun probeStandbys(eps: List<CopyEndpoint>): List<Pair<CopyEndpoint, CopyStatusResult>> {
        fun ask(ep: CopyEndpoint): CopyStatusResult = try {
            VaultCopyClient(copyHttp(ep)).status(ep)
        } catch (_: Exception) { CopyStatusResult.Unreachable }

        // A single standby is asked on the calling thread, so its wait is bounded only by
        // copyHttp's own timeouts, not by PROBE_LIMIT_MS.
        if (eps.size == 1) return listOf(eps[0] to ask(eps[0]))
        // One thread per standby so all are asked at once; daemon threads don't keep the process
        // alive if a request hangs.
        val pool = Executors.newFixedThreadPool(eps.size) { r ->
            Thread(r, "librevault-probe").apply { isDaemon = true }
        }
        return try {
            val fut = eps.map { ep -> ep to pool.submit<CopyStatusResult> { ask(ep) } }
            // Each get's limit counts from when it is called, so a standby later in the list can
            // run past PROBE_LIMIT_MS while earlier ones are awaited.
            fut.map { (ep, f) ->
                ep to try { f.get(PROBE_LIMIT_MS, TimeUnit.MILLISECONDS) } catch (_: Exception) { CopyStatusResult.Unreachable }
            }
        } finally {
            // shutdownNow interrupts requests still running past their limit.
            pool.shutdownNow()
        }
    }

    /** Tries the standbys in the order [StandbyChoice] gives; [CopyTry.Wrong] only when no standby opened. **/
    private fun openOnStandbys(password: String, twoStepCode: String?): CopyTry {
        val statuses = probeStandbys(config.standbys)
        var wrong: CopyEndpoint? = null
        // The first standby that opens or asks for a code ends the loop; a rejected password is
        // remembered only from the first standby that rejected it.
        for ((ep, status) in StandbyChoice.order(statuses)) {
            when (val ct = openOnCopy(ep, password, twoStepCode, status)) {
                is CopyTry.Opened -> { copyCertificateWrong = false; return ct }
                is CopyTry.NeedsCode -> return ct
                is CopyTry.Wrong -> if (wrong == null) wrong = ep
                CopyTry.Skip -> {}
            }
        }
        // Recomputed from the probe results only when no standby opened, replacing any flag set
        // inside openOnCopy.
        copyCertificateWrong = statuses.any { it.second is CopyStatusResult.WrongCertificate }
        return wrong?.let { CopyTry.Wrong(it.backupName) } ?: CopyTry.Skip
    }

    /** How opening on one standby went. */
    private sealed class CopyTry {
        /** The standby opened the vault. **/
        class Opened(val ep: CopyEndpoint) : CopyTry()
        /** The standby couldn't be used; says nothing about the password or code. **/
        object Skip : CopyTry()
        /** The standby turned down the password. **/
        class Wrong(val name: String) : CopyTry()
        /** The standby asks for a two-step code. **/
        class NeedsCode(val totp: Boolean) : CopyTry()
    }

    private fun openOnCopy(ep: CopyEndpoint, password: String, twoStepCode: String?, status: CopyStatus?): CopyTry {
        val c = BwClient(copyHttp(ep), ep.base, deviceId, deviceType = deviceType)
        return try {
            // On a 503 the standby gets one more try after SWAP_WAIT_MS.
            val kdf = try { c.prelogin(config.email) } catch (e: GatewayDown) {
                // Only a 503 gets the second try; any other gateway failure goes up unchanged.
                if (e.code != 503) throw e else { sleeper(SWAP_WAIT_MS); c.prelogin(config.email) }
            }
            val mainKey = try { BwCrypto.masterKey(password, config.email, kdf) } catch (_: UnsupportedKdf) { return CopyTry.Skip }
            val answer = try {
                try { c.login(config.email, mainKey, password, twoStepCode) }
                catch (e: GatewayDown) {
                    if (e.code != 503) throw e else { sleeper(SWAP_WAIT_MS); c.login(config.email, mainKey, password, twoStepCode) }
                }
            } catch (e: TwoFactorRequired) {
                return CopyTry.NeedsCode(e.totp)
            } catch (e: ServerRefused) {
                // Only 400 and 401 count as a wrong password; other refusals say nothing about it
                // and move on to the next standby.
                return if (e.code == 400 || e.code == 401) CopyTry.Wrong(ep.backupName) else CopyTry.Skip
            }
            val userKey = try { BwCrypto.unwrapUserKey(answer.wrappedKey, mainKey) } catch (_: BadKeyException) { return CopyTry.Wrong(ep.backupName) }

            // A read-only refusal still lets us open on this device's copy.
            val ciphers: List<JsonObject>? = try { c.sync() }
                catch (e: ServerRefused) { if (!e.readOnly) return CopyTry.Skip else null }
            val revision = try { c.revisionDate() } catch (_: Exception) { null }

            val existing = copy
            if (existing == null) {
                // With no copy on this device and no data from the standby there is nothing to
                // show.
                val profile = ciphers ?: return CopyTry.Skip
                val newlyBuilt = DeviceCopy(kdf, answer.wrappedKey, profile, folders = c.folders,
                    revision = revision ?: 0L, syncedAt = clock(), orgKeys = c.orgKeys, privateKey = c.privateKey)
                newlyBuilt.ciphers = overlay(newlyBuilt.ciphers, newlyBuilt.queue)
                copy = newlyBuilt
            } else {
                // This device's copy is replaced only when the standby's data is newer, so data
                // fetched earlier from the main server is not rolled back.
                if (ciphers != null && standbyIsNewer(existing, ciphers, revision)) {
                    existing.kdf = kdf
                    existing.wrappedKey = answer.wrappedKey
                    existing.ciphers = overlay(ciphers, existing.queue)
                    existing.takeProfile(c)
                    if (revision != null) existing.revision = revision
                    existing.syncedAt = clock()
                }
            }

            key = userKey
            this.password = password
            // Marked offline even though open, because the main server did not answer.
            offline = true
            viaCopy = ep.backupName
            activeStandby = ep
            viaCopyAt = status?.fetchedAt ?: 0L
            standbyClient = c
            // Restarts the refresh interval, so refreshFromStandby waits a minute after opening.
            standbyRefreshAt = clock()
            copyCertificateWrong = false
            persist()
            CopyTry.Opened(ep)
        } catch (_: CertificateMismatch) {
            copyCertificateWrong = true
            CopyTry.Skip
        } catch (_: IOException) {
            CopyTry.Skip
        } catch (_: ServerRefused) {
            CopyTry.Skip
        }
    }

    /** Compares revisions when both are known, else the newest cipher revision dates. **/
    private fun standbyIsNewer(c: DeviceCopy, ciphers: List<JsonObject>, revision: Long?): Boolean =
        if (revision != null && c.revision > 0) revision > c.revision
        else newest(ciphers) > newest(c.ciphers)

    /** Pulls newer data from the standby the vault was opened through, at most once per [STANDBY_REFRESH_MS]. */
    fun refreshFromStandby(): Boolean {
        val ep = activeStandby ?: return false
        val password = password ?: return false
        val existing = copy ?: return false
        // The first call always passes, because standbyRefreshAt starts half of Long.MIN_VALUE in
        // the past.
        if (clock() - standbyRefreshAt < STANDBY_REFRESH_MS) return false
        // Stamped before the attempt, so a failed refresh also waits the full minute before the
        // next one.
        standbyRefreshAt = clock()
        val before = existing.revision
        return try {
            val c = standbyClient ?: throw IOException("no session")
            val revision = c.revisionDate()
            // A missing revision, or one not newer than ours, means there is nothing to pull.
            if (revision == null || revision <= existing.revision) return false
            // Queued local creates and updates are laid back over the fetched data so they stay
            // visible.
            existing.ciphers = overlay(c.sync(), existing.queue)
            existing.takeProfile(c)
            existing.revision = revision
            existing.syncedAt = clock()
            persist()
            true
        } catch (_: Exception) {
            // Any failure, including a lost session, reopens on the same standby; true only when
            // that reopen changed the stored revision. A reopen here passes no status, so
            // viaCopyAt becomes 0.
            openOnCopy(ep, password, null, null) is CopyTry.Opened && (copy?.revision ?: 0L) != before
        }
    }

    /** Asks every standby to refresh, then waits up to [waitMs] for all of them to reach the current revision.
     *  False when the wait ran out. */
    fun refreshStandbys(waitMs: Long = 0L): Boolean {
        val eps = config.standbys
        if (eps.isEmpty()) return true
        val pool = Executors.newFixedThreadPool(eps.size) { r ->
            Thread(r, "librevault-nudge").apply { isDaemon = true }
        }
        try {
            val fl = eps.map { ep -> pool.submit { VaultCopyClient(copyHttp(ep)).refresh(ep) } }
            for (f in fl) try { f.get(PROBE_LIMIT_MS, TimeUnit.MILLISECONDS) } catch (_: Exception) { }
            if (waitMs <= 0L) return true
            val revision = mainRevision() ?: copy?.revision ?: return true
            val deadline = clock() + waitMs
            while (true) {
                if (eps.all { ep ->
                    val ok = VaultCopyClient(copyHttp(ep)).status(ep) as? CopyStatusResult.Ok
                    // Within 1500 ms of the revision counts as caught up.
                    ok?.status?.let { it.revision >= revision - 1500 } == true
                }) return true
                if (clock() >= deadline) return false
                sleeper(2_000)
            }
        } finally {
            pool.shutdownNow()
        }
    }

    /** Newest revision date among the ciphers the server knows. **/
    private fun newest(ciphers: List<JsonObject>): String =
        ciphers.filterNot { it.string("id").startsWith("local-") }
            .maxOfOrNull { it.string("revisionDate") } ?: ""

    /** Lays the queued creates and updates over ciphers fetched from a standby. **/
    private fun overlay(ciphers: List<JsonObject>, queue: List<Op>): List<JsonObject> {
        // Deletes are not laid over here; allItems() hides them through the queue. An update whose
        // id is not among the fetched ciphers is dropped from this view.
        var result = ciphers
        queue.forEach { op ->
            when (op.op) {
                "create" -> result = result.filter { it.string("id") != op.id } +
                    JsonObject(op.cipher!! + ("id" to JsonPrimitive(op.id)) + ("revisionDate" to JsonPrimitive("")))
                "update" -> result = result.map {
                    if (it.string("id") == op.id)
                        // The queued edit keeps the revisionDate fetched from the standby, so a
                        // later save() on this item still records the server's revision as its
                        // base and replay compares against that.
                        JsonObject(op.cipher!! + ("id" to JsonPrimitive(op.id)) + ("revisionDate" to JsonPrimitive(it.string("revisionDate"))))
                    else it
                }
            }
        }
        return result
    }

    private fun openOffline(password: String, reason: String): Open {
        val existing = copy ?: return Open.Unreachable
        return try {
            key = BwCrypto.unwrapUserKey(existing.wrappedKey, BwCrypto.masterKey(password, config.email, existing.kdf))
            this.password = password
            offline = true
            viaCopyAt = existing.syncedAt
            Open.Offline(reason, null, existing.syncedAt)
        } catch (_: BadKeyException) {
            Open.WrongPassword
        } catch (e: UnsupportedKdf) {
            Open.Refused(e.why)
        }
    }

    /** Every item to show; the standby list and machine pins are left out. **/
    fun items(): List<VaultItem> = allItems().filterNot { it.isStandbyItem }

    private val VaultItem.isStandbyItem get() =
        ref == "standby-list" || (kind == Kind.NOTE && name == "LibreVault standby list") || isMachineItem

    private val VaultItem.isMachineItem get() =
        ref == "machine-pins" || (kind == Kind.NOTE && name == "LibreVault machines")

    /** Every readable item, without those queued for deletion; counts the unreadable ones into [unreadable]. */
    private fun allItems(): List<VaultItem> {
        val uk = key ?: return emptyList()
        val c = copy ?: return emptyList()
        val queued = c.queue.filter { it.op == "delete" }.map { it.id }.toSet()
        val orgs = orgKeys(uk, c)
        var bad = 0
        val items = c.ciphers
            .mapNotNull { try { CipherJson.fromJson(it, uk, orgs) } catch (_: Exception) {
                // Items waiting to be deleted are not counted as unreadable.
                if (it.string("id") !in queued) bad++
                null
            } }
            .filter { it.id !in queued }
        // Volatile so other threads read the latest count.
        unreadable = bad
        return items
    }

    /** True when our membership type in the org is 0 or 1. **/
    fun runs(orgId: String): Boolean {
        val c = copy ?: return false
        val org = c.orgInfo?.firstOrNull { it.string("id") == orgId } ?: return false
        // A missing or non-integer type is not in the set, so it gives false.
        return org.get("type")?.jsonPrimitive?.intOrNull in setOf(0, 1)
    }

    /** The org keys we can decrypt, by org id. **/
    private fun orgKeys(uk: UserKey, c: DeviceCopy): Map<String, UserKey> {
        if (c.orgKeys.isEmpty() || c.privateKey.isEmpty()) return emptyMap()
        // A hit needs the same UserKey instance, not just an equal one, plus equal org keys and
        // private key; reopening yields a new key and a fresh decryption.
        orgCache?.takeIf { it.first === uk && it.second.first == c.orgKeys && it.second.second == c.privateKey }
            ?.let { return it.third }
        // An unreadable private key gives no org keys at all.
        val ent = try { BwCrypto.decrypt(c.privateKey, uk) } catch (_: Exception) { return emptyMap() }
        // Org keys that fail to decrypt are left out one by one.
        val cities = c.orgKeys.mapNotNull { (id, ord) ->
            runCatching { UserKey(BwCrypto.rsaDecrypt(ord, ent)) }.getOrNull()?.let { id to it }
        }.toMap()
        orgCache = Triple(uk, c.orgKeys to c.privateKey, cities)
        return cities
    }

    fun standbyList(): StandbyList? =
        allItems().firstOrNull { it.isStandbyItem }?.let { StandbyList.parse(it.notes) }

    /** Writes the standby list into the vault; only on the main server and only for the vault account. */
    fun writeStandbyList(list: List<CopyEndpoint>): Boolean {
        // Only a live session on the main server, and only for that one account address, compared
        // ignoring case.
        if (key == null || offline || viaCopy != null || !config.email.equals("vault@librevault.invalid", ignoreCase = true)) return false
        val existing = allItems().firstOrNull { it.isStandbyItem }
        // An unchanged list is not written again.
        if (existing != null && StandbyList.parse(existing.notes)?.list == list) return false
        // With no list stored and nothing to write, there is nothing to do.
        if (existing == null && list.isEmpty()) return false
        val json = StandbyList(1, clock(), list).toJson()
        val base = existing ?: VaultItem(id = "", kind = Kind.NOTE, name = "LibreVault standby list")
        // Only a save the server accepted counts; a queued save gives false.
        return save(base.withSys("lv-ref" to "standby-list").copy(notes = json)) is Saved.Done
    }

    fun machinePins(): List<PinnedMachine> =
        allItems().firstOrNull { it.isMachineItem }?.let { MachinePins.parse(it.notes) } ?: emptyList()

    fun writeMachinePins(list: List<PinnedMachine>): Boolean {
        if (key == null) return false
        val existing = allItems().firstOrNull { it.isMachineItem }
        // An unchanged list counts as success.
        if (MachinePins.same(existing?.let { MachinePins.parse(it.notes) } ?: emptyList(), list)) return true
        val base = existing ?: VaultItem(id = "", kind = Kind.NOTE, name = "LibreVault machines")
        return when (save(base.withSys("lv-ref" to "machine-pins")
            .copy(notes = MachinePins.toJson(list)))) {
            is Saved.Done, is Saved.Waiting -> true
            else -> false
        }
    }

    /** Folder names by id; folders whose name can't be decrypted are left out. **/
    fun folders(): Map<String, String> {
        val fUk = key ?: return emptyMap()
        val c = copy ?: return emptyMap()
        val houses = c.folders.mapNotNull { f ->
            val id = f.string("id")
            val name = runCatching { BwCrypto.decryptText(f.string("name"), fUk) }.getOrNull()
            if (id.isNotEmpty() && !name.isNullOrBlank()) id to name else null
        }.toMap()
        return houses
    }

    /** The id of the folder with this name (ignoring case), created when missing if [create] is set. **/
    fun folderId(name: String, create: Boolean = true): String? {
        val want = name.trim()
        if (want.isEmpty()) return null
        val existing = folders().entries.firstOrNull { it.value.trim().equals(want, true) }
        if (existing != null) return existing.key
        if (!create) return null
        val fUk = key ?: return null
        val c = copy ?: return null
        return try {
            val made = client.createFolder(BwCrypto.encrypt(want, fUk))
            c.folders = c.folders + made
            persist()
            markOnline()
            // An empty id from the server gives null.
            made.string("id").ifEmpty { null }
        } catch (_: IOException) {
            markOffline()
            null
        } catch (_: ServerRefused) {
            null
        }
    }

    fun createFolder(name: String): String {
        val want = name.trim()
        require(want.isNotEmpty())
        // Fails fast within 15 s of the last failure.
        if (mainKnownDown()) throw IOException("offline")
        // An existing folder with the same name, ignoring case and surrounding spaces, is reused.
        folders().entries.firstOrNull { it.value.trim().equals(want, true) }?.let { return it.key }
        val fUk = key ?: throw IllegalStateException("vault is locked")
        val c = copy ?: throw IllegalStateException("no copy")
        return try {
            val made = client.createFolder(BwCrypto.encrypt(want, fUk))
            c.folders = c.folders + made
            persist()
            markOnline()
            made.string("id")
        } catch (e: IOException) {
            markOffline()
            throw e
        }
    }

    fun renameFolder(id: String, name: String) {
        val want = name.trim()
        require(want.isNotEmpty())
        if (mainKnownDown()) throw IOException("offline")
        val fUk = key ?: throw IllegalStateException("vault is locked")
        val c = copy ?: throw IllegalStateException("no copy")
        try {
            val made = client.renameFolder(id, BwCrypto.encrypt(want, fUk))
            // When the answer lacks an id, a local entry is built by encrypting the name again.
            c.folders = c.folders.filterNot { it.string("id") == id } +
                (made.takeIf { it.string("id").isNotEmpty() }
                    ?: JsonObject(mapOf("id" to JsonPrimitive(id), "name" to JsonPrimitive(BwCrypto.encrypt(want, fUk)))))
            persist()
            markOnline()
        } catch (e: IOException) {
            markOffline()
            throw e
        }
    }

    fun deleteFolder(id: String) {
        if (mainKnownDown()) throw IOException("offline")
        val c = copy ?: throw IllegalStateException("no copy")
        key ?: throw IllegalStateException("vault is locked")
        try {
            client.deleteFolder(id)
            refreshFromServer()
            // Dropped locally even after the refresh, so the folder is gone from the list whatever
            // the refresh brought.
            c.folders = c.folders.filterNot { it.string("id") == id }
            persist()
            markOnline()
        } catch (e: IOException) {
            markOffline()
            throw e
        }
    }

    /** True when a change to this item waits to be sent. **/
    fun isWaiting(id: String): Boolean = copy?.queue?.any { it.id == id } ?: false

    fun save(item: VaultItem): Saved {
        val uk = key ?: throw IllegalStateException("vault is locked")
        val c = copy ?: throw IllegalStateException("no copy")
        val isNew = item.id.isEmpty()

        // An existing org item is written with its org's key, and only when we may edit it.
        val itemKey =
            if (!isNew && item.orgId.isNotEmpty())
                // Org items with no decryptable org key, or marked not editable, are refused
                // without contacting the server. New items and local ones are encrypted with the
                // user key.
                orgKeys(uk, c)[item.orgId]?.takeIf { canEdit(item.id) } ?: return Saved.ReadOnly(item.name)
            else uk

        // A new item must not carry dates the server would treat as its own.
        val stored = if (isNew) item.copy(revision = "") else item
        val base = c.ciphers.firstOrNull { it.string("id") == stored.id }
        // An existing server item is merged onto its stored JSON, stamped with clock() as an
        // ISO-8601 instant.
        val json = if (!isNew && base != null && !stored.isLocal)
            CipherJson.merge(stored, itemKey, base, Instant.ofEpochMilli(clock()).toString())
        else
            CipherJson.toJson(stored, uk)

        if (isNew) {
            // Within 15 s of a failure the create is queued without trying the server.
            if (mainKnownDown()) return Saved.Waiting(queueCreate(stored, json))
            return try {
                val created = client.create(json)
                c.ciphers = c.ciphers + created
                persist()
                markOnline()
                Saved.Done(CipherJson.fromJson(created, uk, orgKeys(uk, c))!!)
            } catch (_: IOException) {
                markOffline()
                Saved.Waiting(queueCreate(stored, json))
            }
        }

        val baseRev = base?.string("revisionDate") ?: ""
        // A local item was never sent: its queued create and local cipher are replaced by the new
        // one.
        if (stored.isLocal) {
            // Not on the server yet: the queued create is replaced.
            c.queue.removeAll { it.id == stored.id }
            c.ciphers = c.ciphers.filterNot { it.string("id") == stored.id }
            return Saved.Waiting(queueCreate(stored, json))
        }
        if (mainKnownDown()) {
            // At most one queued op per id: a newer edit replaces the older one, keeping the base
            // revision.
            c.queue.removeAll { it.id == stored.id }
            c.queue.add(Op("update", stored.id, baseRev, json, stored.name))
            persist()
            return Saved.Waiting(stored)
        }
        return try {
            // The update goes through only when the server still has the revision we edited.
            val current = client.get(stored.id)
            if (current == null || current.string("revisionDate") != baseRev)
                // Raised as a 400 so the catch below handles it as the server's version winning.
                throw ServerRefused(400, "out of date")
            val saved = client.update(stored.id, json, baseRev)
            c.ciphers = c.ciphers.filterNot { it.string("id") == stored.id } + saved
            persist()
            markOnline()
            Saved.Done(CipherJson.fromJson(saved, uk, orgKeys(uk, c))!!)
        } catch (_: IOException) {
            markOffline()
            c.queue.removeAll { it.id == stored.id }
            c.queue.add(Op("update", stored.id, baseRev, json, stored.name))
            persist()
            Saved.Waiting(stored)
        } catch (e: ServerRefused) {
            // Refusals other than 400 reach the caller.
            if (e.code != 400) throw e
            // An IOException from this refresh reaches the caller.
            refreshFromServer()
            // The server's version stays; for an org item ours is kept as a personal copy.
            val kept = if (stored.orgId.isNotEmpty()) keepMine(stored) else null
            c.replaced.add("${stored.name}" + if (kept != null) " (your version is kept as $kept)" else " (your change was not kept)")
            persist()
            Saved.ServerWon(stored.name, kept)
        }
    }

    /** Saves our version of an item as a new personal item; its name, or null when that failed. **/
    private fun keepMine(item: VaultItem): String? {
        val copyName = "${item.name} (your version)"
        val saved = try {
            // Sent with an empty id and no org, so it takes the new-item path and can't recurse
            // into this branch again.
            save(item.copy(id = "", name = copyName, folderId = "", orgId = "", revision = ""))
        } catch (_: Exception) {
            return null
        }
        return when (saved) {
            is Saved.Done, is Saved.Waiting -> copyName
            else -> null
        }
    }

    /** False only for an org item the server marks as not editable, or when there is no copy. **/
    fun canEdit(id: String): Boolean {
        val c = copy ?: return false
        // An unknown id counts as editable, as does an org item with no edit flag.
        val item = c.ciphers.firstOrNull { it.string("id") == id } ?: return true
        if (item.string("organizationId").isEmpty()) return true
        return item.let { it["edit"] ?: it["Edit"] }?.jsonPrimitive?.booleanOrNull ?: true
    }

    /** Queues a create for an item not yet on the server, giving it a local id. **/
    private fun queueCreate(item: VaultItem, json: JsonObject): VaultItem {
        val c = copy!!
        // An item that is already local keeps its id.
        val stored = if (item.isLocal) item else item.copy(id = "local-${UUID.randomUUID()}")
        c.queue.add(Op("create", stored.id, "", json, stored.name))
        persist()
        // The queued JSON stands in for the item until replay, with an empty revisionDate.
        val wiped = c.ciphers.filterNot { it.string("id") == stored.id } +
            JsonObject(json + ("id" to JsonPrimitive(stored.id))
                + ("revisionDate" to JsonPrimitive("")))
        c.ciphers = wiped
        persist()
        return stored
    }

    fun delete(id: String): Saved {
        val c = copy ?: throw IllegalStateException("no copy")
        val found = c.ciphers.firstOrNull { it.string("id") == id }
        if (found != null) {
            val orgId = found.string("organizationId")
            // Org items are deleted only when runs() allows it.
            if (orgId.isNotEmpty() && !runs(orgId))
                return Saved.ReadOnly(allItems().firstOrNull { it.id == id }?.name ?: "")
        }
        if (id.startsWith("local-")) {
            // Never reached the server: dropping the queued create is enough.
            c.queue.removeAll { it.id == id }
            c.ciphers = c.ciphers.filterNot { it.string("id") == id }
            persist()
            return Saved.Done(VaultItem(id = id, kind = Kind.NOTE, name = ""))
        }
        // The delete is replayed only when the server still has this revision.
        val baseRev = c.ciphers.firstOrNull { it.string("id") == id }?.string("revisionDate") ?: ""
        if (mainKnownDown()) {
            c.queue.removeAll { it.id == id }
            c.queue.add(Op("delete", id, baseRev, null, id))
            persist()
            return Saved.Waiting(VaultItem(id = id, kind = Kind.NOTE, name = ""))
        }
        return try {
            client.delete(id)
            c.ciphers = c.ciphers.filterNot { it.string("id") == id }
            persist()
            markOnline()
            Saved.Done(VaultItem(id = id, kind = Kind.NOTE, name = ""))
        } catch (e: IOException) {
            markOffline()
            c.queue.removeAll { it.id == id }
            c.queue.add(Op("delete", id, baseRev, null, id))
            persist()
            Saved.Waiting(VaultItem(id = id, kind = Kind.NOTE, name = ""))
        }
    }

    /** Changes the password on the server and rewraps this device's key with it. **/
    @Throws(IOException::class, ServerRefused::class, TwoFactorRequired::class)
    fun changePassword(old: String, new: String) {
        val c = copy ?: throw IllegalStateException("no copy")
        val uk = key ?: throw IllegalStateException("vault is locked")
        // The KDF stays the same; only the password changes.
        client.changePassword(config.email, old, c.kdf, new, c.kdf, uk)
        val mk = BwCrypto.masterKey(new, config.email, c.kdf)
        // The key is rewrapped and saved before logging in again, so this device opens with the
        // new password even if that login fails.
        c.wrappedKey = BwCrypto.wrapUserKey(uk, mk)
        persist()

        this.password = new
        // Replaced by the server's wrapped key once the new login succeeds.
        c.wrappedKey = client.login(config.email, mk, new).wrappedKey
        persist()
        // Nudges the standbys without waiting for them.
        refreshStandbys()
    }

    /** SHA-256 over every item's fields, as hex. **/
    fun checksum(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val data = items()
            .sortedBy { it.id }
            .joinToString("\n") {
                listOf(it.id, it.kind.code, it.name, it.secret, it.username, it.uri, it.notes, it.account)
                    .joinToString("\u0001")
            }
        val dig = md.digest(data.toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 hex characters.
        return dig.joinToString("") { "%02x".format(it) }
    }

    fun probe(): Probe = try {
        val kdf = probeClient.prelogin(config.email)
        // FOUND only for KDF type 0 with exactly 600_100 iterations, the default that create()
        // uses.
        if (kdf.type == 0 && kdf.iterations == ACCOUNT_ITERATIONS) Probe.FOUND else Probe.NO_VAULT
    } catch (_: IOException) {
        Probe.UNREACHABLE
    } catch (_: ServerRefused) {
        Probe.UNREACHABLE
    }

    fun create(password: String, iterations: Int = ACCOUNT_ITERATIONS): Open =
        create(password, Kdf.pbkdf2(iterations))

    /** Prepares a signup and hands it to [carry]; a non-null answer from it is the reason it failed. **/
    fun createVia(password: String, iterations: Int = ACCOUNT_ITERATIONS, carry: (String) -> String?): Open {
        val reason = try {
            carry(client.prepareSignup(config.email, password, Kdf.pbkdf2(iterations)))
        } catch (e: Exception) {
            e.message ?: "It couldn't be carried in."
        }
        // A null answer from carry means the signup went through, so the vault opens with the same
        // password.
        return if (reason == null) open(password) else Open.Refused(reason)
    }

    fun create(password: String, kdf: Kdf): Open {
        try {
            client.register(config.email, password, kdf)
        } catch (_: IOException) {
            return Open.Unreachable
        } catch (e: ServerRefused) {
            return when (e.code) {
                // These codes are read as the account not being invited.
                400, 403, 404, 422 -> Open.NotInvited
                else -> Open.Refused(e.message ?: "")
            }
        }
        return open(password)
    }

    /** The same server with another account, without standbys and with its copy kept only in memory. **/
    fun otherAccount(email: String): ServerVault = ServerVault(
        config = config.copy(email = email, standbys = emptyList()),
        http = http,
        store = MemoryCopyStore(),
        deviceId = deviceId,
        clock = clock,
        copyHttp = copyHttp,
        deviceType = deviceType,
    )

    internal val bw: BwClient get() = client

    internal fun userKeyOrNull(): UserKey? = key

    internal fun copyOrNull(): DeviceCopy? = copy

    internal fun orgKeyMap(): Map<String, UserKey> {
        val uk = key ?: return emptyMap()
        val c = copy ?: return emptyMap()
        return orgKeys(uk, c)
    }

    internal fun loginHash(): String? {
        val pw = password ?: return null
        val c = copy ?: return null
        return BwCrypto.loginHash(BwCrypto.masterKey(pw, config.email, c.kdf), pw)
    }

    @Throws(IOException::class)
    internal fun refreshAfterSharing() {
        try {
            refreshFromServer()
            markOnline()
        } catch (e: IOException) {
            markOffline()
            throw e
        }
    }

    internal fun sharingFailed() = markOffline()

    internal val canShare get() = key != null && !offline && viaCopy == null

    /** The collection ids the item belongs to. **/
    fun foldersOfItem(id: String): List<String> =
        (copy?.ciphers?.firstOrNull { it.string("id") == id }
            ?.let { it["collectionIds"] ?: it["CollectionIds"] } as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /** Collection ids by item id, for items in at least one collection. **/
    fun sharedFoldersOfItems(): Map<String, List<String>> =
        (copy?.ciphers ?: emptyList()).mapNotNull { c ->
            val folds = (c["collectionIds"] ?: c["CollectionIds"]) as? JsonArray
            val ids = folds?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
            if (ids.isEmpty()) null else c.string("id") to ids
        }.toMap()

    /** True when the item has attachments or passkeys. */
    fun hasFilesOrPasskeys(id: String): Boolean {
        val cipher = copy?.ciphers?.firstOrNull { it.string("id") == id } ?: return false
        val files = (cipher["attachments"] ?: cipher["Attachments"]) as? JsonArray
        if (!files.isNullOrEmpty()) return true
        val login = (cipher["login"] ?: cipher["Login"]) as? JsonObject
        val passkeys = login?.let { it["fido2Credentials"] ?: it["Fido2Credentials"] } as? JsonArray
        return !passkeys.isNullOrEmpty()
    }

    /** Our own items (server items only when [serverItems] is set), plus the folders when [folders] is set. **/
    fun wipePlan(serverItems: Boolean, folders: Boolean): Wipe {
        val items = items()
            .filter { it.orgId.isEmpty() && (serverItems || !it.kind.isServerItem) }
            .map { it.id }
        return Wipe(items, if (folders) this.folders().keys.toList() else emptyList())
    }

    /** Deletes everything in the plan on the server, then refreshes this device's copy. **/
    @Throws(IOException::class)
    fun deleteEverything(plan: Wipe, progress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        if (copy == null) throw IllegalStateException("no copy")
        if (key == null) throw IllegalStateException("vault is locked")
        if (offline) throw IOException("offline")
        // The total counts every planned id, including "local-" ones that are never sent.
        val total = plan.items.size + plan.folders.size
        progress(0, total)
        try {
            var done = 0
            var bulk = true
            // Items only queued locally were never on the server.
            plan.items.filterNot { it.startsWith("local-") }.chunked(50).forEach { chunk ->
                // Once a bulk delete is turned down, the rest go one at a time.
                if (!bulk || !client.deleteMany(chunk)) {
                    chunk.forEach { client.delete(it) }
                    bulk = false
                }
                done += chunk.size
                progress(done, total)
            }
            plan.folders.forEach { f ->
                client.deleteFolder(f)
                done++
                progress(done, total)
            }
            markOnline()
        } catch (e: IOException) {
            markOffline()
            throw e
        } finally {
            // Runs after success or failure; an IOException here marks offline without replacing
            // the exception already thrown, and a refusal is ignored.
            try { refreshFromServer() } catch (_: IOException) {
                markOffline()
            } catch (_: ServerRefused) {}
        }
    }

    /** Sends the queued changes and refreshes this device's copy. **/
    @Throws(IOException::class)
    fun sync(): SyncReport {
        key ?: throw IllegalStateException("vault is locked")
        return try {
            val report = replayAndRefresh()
            markOnline()
            report
        } catch (e: IOException) {
            markOffline()
            throw e
        }
    }

    /** Reopens on the main server once it answers; when open through a standby, the server has to stay up a while first. **/
    fun retry(): Open? {
        val pw = password ?: return null
        try {
            probeClient.prelogin(config.email)
        } catch (_: IOException) {
            // Any failed check restarts the streak.
            upStreak = 0
            return null
        } catch (_: ServerRefused) {
        }
        if (viaCopy != null) {
            val now = clock()
            // When open through a standby, the first sighting of the main server only starts the
            // streak.
            if (upStreak == 0) { upStreak = 1; upFirstAt = now; return null }
            // The main server must be seen up again at least 14 s after that first sighting before
            // the vault reopens on it.
            if (now - upFirstAt < 14_000L) return null
        }
        val back = open(pw)
        // A reopen that landed offline or nowhere returns null, so the caller keeps its current
        // state.
        return if (back is Open.Offline || back is Open.Unreachable) null else back
    }

    /** Saves a queued org change that lost to the server as a new personal item; its name, or null. **/
    @Throws(IOException::class)
    private fun keepQueued(op: Op): String? {
        val json = op.cipher ?: return null
        // Only org items get a personal copy; others are dropped with the report.
        if (json.string("organizationId").isEmpty()) return null
        val uk = key ?: return null
        val c = copy ?: return null
        val mine = try { CipherJson.fromJson(JsonObject(json + ("id" to JsonPrimitive(op.id))), uk, orgKeys(uk, c)) } catch (_: Exception) { null } ?: return null
        val name = "${mine.name} (your version)"
        return try {
            // A refusal gives null; an IOException reaches replayAndRefresh.
            client.create(CipherJson.toJson(mine.copy(id = "", name = name, orgId = "", revision = ""), uk))
            name
        } catch (_: ServerRefused) {
            null
        }
    }

    /** Syncs when the main server's revision differs from ours. **/
    @Throws(IOException::class)
    fun pullIfChanged(): Boolean {
        if (key == null || offline || viaCopy != null) return false
        val c = copy ?: return false
        val revision = client.revisionDate() ?: return false
        // Any difference triggers a sync, not only a newer revision.
        if (revision == c.revision) return false
        sync()
        return true
    }

    @Throws(IOException::class)
    private fun refreshFromServer() {
        val c = copy!!
        c.ciphers = client.sync()
        c.takeProfile(client)
        // When the revision can't be fetched, the previous one is kept.
        c.revision = try { client.revisionDate() } catch (_: Exception) { null } ?: c.revision
        c.syncedAt = clock()
        persist()
    }

    /** Replays the queue against the server, then refreshes this device's copy. A queued change whose item
     *  changed on the server in the meantime is dropped and reported. **/
    @Throws(IOException::class)
    private fun replayAndRefresh(): SyncReport {
        val c = copy!!
        var applied = 0
        val kept = mutableListOf<String>()
        if (c.queue.isNotEmpty()) {
            // One sync gives the server's current revision for every queued id at once; an id
            // missing here reads as null.
            val live = client.sync().associateBy { it.string("id") }
            val done = mutableListOf<Op>()
            try {
            for (op in c.queue.toList()) {
                val serverRev = live[op.id]?.string("revisionDate")
                when (op.op) {
                    "create" -> {
                        // The local id is stripped so the server assigns one; the "local-" entry
                        // in the ciphers is replaced by the server's, and again by the full sync below.
                        val created = client.create(JsonObject(op.cipher!! - "id"))
                        c.ciphers = c.ciphers.filterNot { it.string("id") == op.id } + created
                        done.add(op)
                        applied++
                    }
                    "update" -> when (serverRev) {
                        // An update is sent only when the server still has the revision it was
                        // based on; any other revision means someone else changed the item.
                        op.base -> {
                            val saved = client.update(op.id, op.cipher!!, op.base)
                            c.ciphers = c.ciphers.filterNot { it.string("id") == op.id } + saved
                            applied++
                            done.add(op)
                        }
                        else -> {
                            kept.add(op.name)
                            val the = keepQueued(op)
                            c.replaced.add("${op.name}" + if (the != null) " (your version is kept as $the)" else " (your change was not kept)")
                            done.add(op)
                        }
                    }
                    "delete" -> when (serverRev) {
                        null -> { c.ciphers = c.ciphers.filterNot { it.string("id") == op.id }; done.add(op) }   // already gone from the server
                        op.base -> {
                            client.delete(op.id)
                            c.ciphers = c.ciphers.filterNot { it.string("id") == op.id }
                            applied++
                            done.add(op)
                        }
                        else -> {
                            kept.add(op.name)
                            c.replaced.add("${op.name} (it was not deleted)")
                            done.add(op)
                        }
                    }
                }
            }
            } finally {
                // Ops already sent or dropped are removed even when an IOException stops the loop
                // partway, so the next sync doesn't send them again.
                c.queue.removeAll(done.toSet())
                persist()
            }
        }
        c.ciphers = client.sync()
        c.takeProfile(client)
        // When the revision can't be fetched, the previous one is kept.
        c.revision = try { client.revisionDate() } catch (_: Exception) { null } ?: c.revision
        c.syncedAt = clock()
        persist()
        return SyncReport(applied, kept)
    }

    /** Drops this device's copy and locks the vault. **/
    fun forgetCopy() {
        // Removed from the store as well as memory; the vault locks too.
        store.delete(config.id)
        copy = null
        key = null
        password = null; viaCopy = null; activeStandby = null; standbyClient = null
    }

    /** The field's text, looked up as given or with a capital first letter; empty when missing. **/
    private fun JsonObject.string(n: String): String {
        // For example "revisionDate" falls back to "RevisionDate"; Locale.ROOT keeps the
        // uppercasing independent of the device's locale.
        val element = this[n] ?: this[n.replaceFirstChar { it.uppercase(Locale.ROOT) }]
        return element?.jsonPrimitive?.contentOrNull ?: ""
    }

    /** What [deleteEverything] deletes: item ids and folder ids. **/
    class Wipe(val items: List<String>, val folders: List<String>)

    companion object {
        const val HYSTERESIS_MS = 15_000L
        const val KNOWN_DOWN_MS = 15_000L
        /** How long a standby gets to answer. **/
        const val PROBE_LIMIT_MS = 6_000L
        /** Wait before the second try on a standby that answered 503. **/
        const val SWAP_WAIT_MS = 3_000L
        /** Shortest time between two refreshes from a standby. **/
        const val STANDBY_REFRESH_MS = 60_000L
    }
}
