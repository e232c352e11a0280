package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.vault.core.BwCrypto
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.MachineIndex
import org.zalvotix.vault.core.MachineItem
import org.zalvotix.vault.core.MachineLocker
import org.zalvotix.vault.core.MachinePairLink
import org.zalvotix.vault.core.MachinePublic
import org.zalvotix.vault.core.PinMismatch
import org.zalvotix.vault.core.PinnedMachine
import org.zalvotix.vault.core.VaultItem

// Mirrors pinned folders to the machines a server lists, and answers
// the machines' asks to read an item.
internal class MachineDesk(private val m: VaultModel) {
    /**
     * STEP_MS is three minutes.
     */
    companion object {
        // Least time between two mirror rounds of one server.
        const val STEP_MS = 180_000L
        // Upload bounds: items per folder and length of one locked item.
        const val MAX_ITEMS = 500
        const val MAX_LOCKED = 60_000
        const val NO_LINK_WORDS = "Open the ZalvoTix app first."
    }

    /** One machine as the server lists it. */
    private class Listed(val id: String, val name: String, val mode: String,
                         val fingerprint: String, val signPub: ByteArray?,
                         val boxPub: ByteArray?, val lastSeen: Long, val items: Int)

    /** Per server: the machines the server lists, with pin and folder name. */
    val rows = mutableStateMapOf<String, List<MachineRow>>()
    /** Per machine: words from the last step that failed. */
    val warnings = mutableStateMapOf<String, String>()
    /** Per machine: the lines of its read log, loaded by loadReads. */
    val reads = mutableStateMapOf<String, List<ReadLine>>()
    /** Per server: why the last listing failed. */
    val problem = mutableStateMapOf<String, String>()
    /** Set while a new machine is being added on this device. */
    var add by mutableStateOf<MachineAdd?>(null)

    // Per server: the pins as last read from the vault.
    private val pins = ConcurrentHashMap<String, List<PinnedMachine>>()
    // The digest of what was last mirrored, per machine id.
    private val sent = ConcurrentHashMap<String, String>()
    // When each server's mirror round last started.
    private val lastRun = ConcurrentHashMap<String, Long>()
    // Ask ids already taken up.
    private val handled = ConcurrentHashMap.newKeySet<String>()
    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "librevault-machines").apply { isDaemon = true }
    }
    // Asks wait on dialogs, so they get their own worker apart from the
    // mirror rounds.
    private val questions = Executors.newSingleThreadExecutor { r ->
        Thread(r, "librevault-machine-asks").apply { isDaemon = true }
    }

    private val link: ZalvoTixLink? get() = m.machineLink()

    // Runs work on the pool, or right here when the model runs inline.
    private fun exec(pool: ExecutorService, work: () -> Unit) {
        // Inline work runs without the catch, so its exceptions reach the caller.
        if (m.inline) work() else pool.execute {
            try { work() } catch (e: Exception) { KeyLog.info("machines: a step stopped (${e::class.simpleName})") }
        }
    }

    /**
     * Preference order: the view's link id, then the connection's, then a non-blank sid from the
     * keyring.
     */
    private fun sid(v: ServerView): String? =
        v.linkId ?: v.conn.linkId ?: m.keyring?.server(v.conn.id)?.sid?.takeIf { it.isNotBlank() }

    /** The server's own error words if it gave some, else words by status. */
    private fun words(a: MachinesAnswer): String {
        if (!a.ok) return a.error ?: "The ZalvoTix app couldn't do that."
        // Words the server gave in an "error" field win over the words chosen by status.
        val own = runCatching { Json.parseToJsonElement(a.body).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        return own ?: when (a.status) {
            401 -> "This device is not signed in to that server."
            404 -> "That server is too old to have machines."
            429 -> "Too many tries. Wait a minute."
            else -> "The server couldn't do that (${a.status})."
        }
    }

    private fun call(v: ServerView, method: String, path: String = "", body: String = ""): MachinesAnswer? {
        val id = sid(v) ?: return null
        return link?.machines(id, method, path, body)
    }

    // --- server side ------------------------------------------------------

    private fun parseList(body: String): List<Listed>? = try {
        val self = Json.parseToJsonElement(body).jsonObject
        // A body without a "machines" array makes the whole list null.
        self["machines"]!!.jsonArray.mapNotNull { el ->
            val m = el.jsonObject
            runCatching {
                Listed(
                    m.str("id"), m.str("name"),
                    if (m.str("mode") == "allow") "allow" else "ask",
                    m.str("fingerprint"),
                    runCatching { BwCrypto.unb64(m.str("signPub")) }.getOrNull(),
                    runCatching { BwCrypto.unb64(m.str("boxPub")) }.getOrNull(),
                    m["lastSeen"]?.jsonPrimitive?.longOrNull ?: 0,
                    m["items"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.getOrNull()?.takeIf { it.id.isNotEmpty() }
        }
    } catch (e: Exception) { null }

    /**
     * A key that is missing or null reads as an empty string.
     */
    private fun JsonObject.str(k: String): String = this[k]?.jsonPrimitive?.contentOrNull.orEmpty()

    // --- the keepers side, writing through --------------------------------

    /** The items in a personal folder: none from an organization, none
     *  kept only on this device. */
    fun folderItems(items: List<VaultItem>, folderId: String): List<VaultItem> =
        if (folderId.isEmpty()) emptyList()
        else items.filter { it.folderId == folderId && it.orgId.isEmpty() && !it.isLocal }

    /** A file is a note holding a BEGIN FILE / END FILE block. */
    fun isFile(i: VaultItem): Boolean =
        i.kind == Kind.NOTE && i.notes.contains("-----BEGIN FILE-----") && i.notes.contains("-----END FILE-----")

    /**
     * Fields with empty names are left out. Of fields sharing a name, the last one wins.
     */
    fun machineItem(i: VaultItem) = MachineItem(i.id, i.name, i.kind.code, i.username,
        i.secret, i.notes, i.fields.filter { it.name.isNotEmpty() }.associate { it.name to it.value }, i.revision)

    fun indexOf(folderName: String, items: List<VaultItem>) = MachineIndex(
        folderName,
        items.map { MachineIndex.Entry(it.id, it.name, it.kind.code, isFile(it)) },
    )

    /** A hash over the mode, the pin, the folder name and every item field
     *  that goes up, so any change sends the folder again. */
    private fun digest(mode: String, pin: PinnedMachine, folderName: String, items: List<VaultItem>): String {
        val md = MessageDigest.getInstance("SHA-256")
        // A zero byte follows each part, so "ab" then "c" hashes differently from "a" then "bc".
        fun part(s: String) { md.update(s.toByteArray()); md.update(0) }
        part(mode); part(pin.name); part(pin.folderId); part(folderName)
        // Every field that is sent goes into the fingerprint.
        for (i in items.sortedBy { it.id }) {
            part(i.id); part(i.revision); part(i.name); part(i.kind.code); part(i.username)
            part(i.secret); part(i.notes)
            for (f in i.fields) { part(f.name); part(f.value) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Starts a mirror round for one server when its vault is open and
     *  online and the ZalvoTix app is there. */
    fun keepSoon(v: ServerView, viewing: Boolean = false) {
        if (m.keyring == null || sid(v) == null || link == null) return
        // Nothing is mirrored from an offline vault or one opened through a copy.
        if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
        val mine = v.vault.machinePins()
        pins[v.conn.id] = mine
        // No pins and nobody looking: nothing to ask the server.
        if (mine.isEmpty() && !viewing) { rows.remove(v.conn.id); return }
        // Copies are taken on the calling thread before the work moves to net.
        val items = v.items.toList()
        val folders = v.vault.folders()
        // Stamped before the round runs, so a round that fails still waits STEP_MS before tick
        // starts another.
        lastRun[v.conn.id] = m.nowMs()
        exec(net) { syncNow(v, mine, items, folders) }
    }

    /** Starts a mirror round for a server that is being viewed. */
    fun refresh(v: ServerView) { m.later { keepSoon(v, viewing = true) } }

    /** One timer beat: starts the mirror rounds that are due, then looks
     *  for asks. */
    fun tick() {
        if (m.keyring == null || link == null) return
        for (v in m.servers.toList()) {
            if (sid(v) == null) continue
            // Servers without pins are left to refresh while they are being viewed.
            if (pins[v.conn.id].isNullOrEmpty()) continue
            // A server with no stamp counts as last run at 0, so its first round is due at once.
            if (m.nowMs() - (lastRun[v.conn.id] ?: 0) >=STEP_MS) m.later { keepSoon(v) }
        }
        m.later { pollAsks() }
    }

    internal fun syncNow(v: ServerView, mine: List<PinnedMachine>, items: List<VaultItem>, folders: Map<String, String>) {
        val id = v.conn.id
        val a = call(v, "GET") ?: return
        if (!a.good) { problem[id] = words(a); return }
        val list = parseList(a.body) ?: run { problem[id] = "The server's answer wasn't understood."; return }
        problem.remove(id)
        val onServer = list.associateBy { it.id }

        // A machine the server forgot is not ours anymore.
        val kept = mine.filter { it.id in onServer }
        // The pins are written back only when the server dropped one of them.
        if (kept.size != mine.size) { m.call { v.vault.writeMachinePins(kept) }; pins[id] = kept }

        val rows = mutableListOf<MachineRow>()
        for (l in list) {
            val pin = kept.firstOrNull { it.id == l.id }
            if (pin == null) {
                // Known to the server, not yet trusted: nothing is sent.
                rows += MachineRow(l.id, l.name, l.mode, l.fingerprint, l.lastSeen, "", null, false, l.items)
                continue
            }
            val folder = folders[pin.folderId]
            rows += MachineRow(l.id, pin.name, l.mode, pin.fingerprint, l.lastSeen, pin.folderId, folder, true, l.items)
            // Keys that differ from the pin stop here and nothing is sent.
            val locker = MachineLocker(pin.id, pin.public)
            // Keys the server did not give, or that did not decode, are checked as empty arrays
            // rather than skipped.
            try { locker.check(l.signPub ?: ByteArray(0), l.boxPub ?: ByteArray(0)) }
            catch (e: PinMismatch) { warnings[pin.id] = e.message ?: ""; sent.remove(pin.id); continue }
            warnings.remove(pin.id)

            // Only the first MAX_ITEMS items of the folder are digested and sent.
            val mine2 = folderItems(items, pin.folderId).take(MAX_ITEMS)
            val d = digest(l.mode, pin, folder ?: "", mine2)
            // An unchanged digest means nothing is uploaded this round.
            if (sent[pin.id] == d) continue
            // On failure the digest is dropped, so the next round tries the upload again.
            if (putFolder(v, pin, locker, l.mode, folder ?: "", mine2)) sent[pin.id] = d
            else sent.remove(pin.id)
        }
        this.rows[id] = rows
    }

    private fun putFolder(v: ServerView, pin: PinnedMachine, locker: MachineLocker, mode: String,
                          folderName: String, mine: List<VaultItem>): Boolean {
        val body = buildJsonObject {
            put("ids", JsonArray(mine.map { JsonPrimitive(it.id) }))
            put("index", locker.index(indexOf(folderName, mine)))
            // In ask mode only the ids and the locked index go up. An item's contents leave only
            // through answer, one ask at a time.
            if (mode == "allow") {
                put("items", buildJsonObject {
                    for (i in mine) {
                        val locked = locker.item(machineItem(i))
                        // An item whose locked form is longer than MAX_LOCKED is left out of items
                        // but still listed in ids and the index.
                        if (locked.length <= MAX_LOCKED) put(i.id, locked)
                    }
                })
            }
        }.toString()
        val a = call(v, "PUT", "/${pin.id}/folder", body) ?: return false
        if (!a.good) { warnings[pin.id] = words(a); return false }
        warnings.remove(pin.id)
        return true
    }

    /** Sets a machine to ask or allow and sends its folder again. */
    fun setMode(v: ServerView, row: MachineRow, mode: String) { m.io {
        if (mode != "ask" && mode != "allow") return@io
        // An unknown mode is dropped above before any request is made.
        val a = call(v, "PUT", "/${row.id}", buildJsonObject { put("mode", mode) }.toString()) ?: return@io
        if (!a.good) { warnings[row.id] = words(a); return@io }
        // Forgetting the digest makes keepSoon send the folder again under the new mode.
        sent.remove(row.id)
        keepSoon(v, viewing = true)
    } }

    /** The server forgets the machine first, then the pin is dropped here. */
    fun remove(v: ServerView, row: MachineRow) { m.io { removeNow(v, row) } }

    internal fun removeNow(v: ServerView, row: MachineRow) {
        val a = call(v, "DELETE", "/${row.id}")
        // A 404 over a working link counts as the machine already being gone, so the pin is still
        // dropped.
        if (a == null || !(a.good || (a.ok && a.status == 404))) {
            warnings[row.id] = if (a == null) NO_LINK_WORDS else words(a); return
        }
        val kept = v.vault.machinePins().filterNot { it.id == row.id }
        v.vault.writeMachinePins(kept)
        pins[v.conn.id] = kept
        sent.remove(row.id); warnings.remove(row.id); reads.remove(row.id)
        rows[v.conn.id] = rows[v.conn.id].orEmpty().filterNot { it.id == row.id }
    }

    /** Loads a machine's read log as plain lines. */
    fun loadReads(v: ServerView, row: MachineRow) { m.later { loadReadsNow(v, row) } }
    internal fun loadReadsNow(v: ServerView, row: MachineRow) {
        val a = call(v, "GET", "/${row.id}/log") ?: return
        if (!a.good) return
        // Names come only from items still in the machine's folder; other ids get the fallback
        // words.
        val byId = folderItems(v.items, row.folderId).associateBy { it.id }
        val lines = try {
            Json.parseToJsonElement(a.body).jsonObject["log"]!!.jsonArray.mapNotNull { el ->
                val l = el.jsonObject
                val itemId = l.str("item")
                val name = byId[itemId]?.name
                val line = when (l.str("how")) {
                    "read" -> "Read ${name ?: "something no longer in its folder"}"
                    "refused" -> "You said no to ${name ?: "something not in its folder"}"
                    "asked" -> "Asked to read ${name ?: "something not in its folder"}"
                    "not_in_folder" -> "Tried something not in its folder"
                    else -> return@mapNotNull null
                }
                // A line without "at" gets 0.
                ReadLine(line, l["at"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
        } catch (e: Exception) { return }
        // Keep only the first 20 lines.
        reads[row.id] = lines.take(20)
    }

    // --- bringing a new machine on -----------------------------------------

    fun startAdd(v: ServerView) {
        add = MachineAdd(v.conn.id)
        m.go(Screen.AddMachine(v.conn.id))
    }

    fun makeCommand(v: ServerView) { m.io { makeCommandNow(v) } }

    internal fun makeCommandNow(v: ServerView) {
        val a0 = add ?: return
        if (!a0.ready) return
        val id = sid(v) ?: run { a0.message = "The ZalvoTix app doesn't list this server."; return }
        if (a0.ways.isEmpty()) {
            a0.ways = link?.where(id)?.ways.orEmpty()
            if (a0.ways.isEmpty()) {
                a0.message = "The ZalvoTix app can't say where ${v.name} answers. Update it, then try again."
                return
            }
        }
        // Machines already listed, so a new one can be told apart.
        val before = call(v, "GET") ?: run { a0.message = "Open the ZalvoTix app first."; return }
        if (!before.good) { a0.message = words(before); return }
        // Ids listed before the code is made. pollNow treats any id outside this set as the new
        // machine.
        a0.known = parseList(before.body).orEmpty().map { it.id }.toSet()

        val made = call(v, "POST", "/code",
            buildJsonObject {
                put("name", a0.name.trim())
                put("mode", a0.mode)
            }.toString()) ?: run { a0.message = "Open the ZalvoTix app first."; return }
        if (!made.good) { a0.message = words(made); return }

        val b64 = runCatching { Json.parseToJsonElement(made.body).jsonObject["code"]!!.jsonPrimitive.content }.getOrNull()
            ?: run { a0.message = "The server's answer wasn't understood."; return }
        a0.code = b64
        // coerceIn keeps a stale choice inside ways, which the check above leaves non-empty.
        val way = a0.ways[a0.way.coerceIn(a0.ways.indices)]
        a0.command = command(way, b64)
        a0.message = null
        a0.step = AddStep.WAITING
    }

    fun command(way: WhereWay, code: String): String {
        // Only a clean 64-hex-digit pin goes into the link.
        val pin = way.pin.lowercase().replace(":", "").takeIf { Regex("[0-9a-f]{64}").matches(it) }
        return "librevault machine pair '${MachinePairLink(way.url, pin, code).text()}'"
    }

    /** Poll the server while this add screen shows the command; anything
     *  new that is there is the machine. */
    fun poll(v: ServerView) { m.later { pollNow(v) } }
    internal fun pollNow(v: ServerView) {
        val a0 = add ?: return
        if (a0.step != AddStep.WAITING) return
        val a = call(v, "GET") ?: return
        if (!a.good) return
        val list = parseList(a.body).orEmpty()
        // When more than one machine is new since the command was made, the last one listed is
        // taken.
        val found = list.lastOrNull { it.id !in a0.known } ?: return
        val signPub = found.signPub
        val boxPub = found.boxPub
        // Both keys must be present and exactly 32 bytes long before anything is shown for
        // checking.
        if (signPub == null || boxPub == null || signPub.size != 32 || boxPub.size != 32) {
            a0.message = "The server showed keys that are not a machine's. Nothing was kept."
            return
        }
        val mp = MachinePublic(signPub, boxPub)
        a0.foundPublic = mp
        a0.found = MachineRow(found.id, found.name, found.mode, mp.fingerprint, found.lastSeen, a0.folderId, null, false, 0)
        a0.step = AddStep.CHECK
    }

    /** Writes the pin once the fingerprint was checked, then mirrors the
     *  folder. */
    fun confirm(v: ServerView) { m.io { confirmNow(v) } }

    internal fun confirmNow(v: ServerView) {
        val a0 = add ?: return
        val f = a0.found ?: return
        val mp = a0.foundPublic ?: return
        val pin = PinnedMachine(f.id, f.name, mp.signPub, mp.boxPub, a0.folderId)
        // Any earlier pin with the same id is replaced, not kept alongside.
        val kept = v.vault.machinePins().filterNot { it.id == pin.id } + pin
        if (!v.vault.writeMachinePins(kept)) {
            a0.message = "LibreVault couldn't keep this in your vault. Open it again and retry."; return
        }
        pins[v.conn.id] = kept
        val mode = f.mode
        val folderName = v.vault.folders()[a0.folderId].orEmpty()
        a0.message = null
        // add is cleared before the first round, so the add screen's state is gone once the pin is
        // kept.
        add = null
        val items = v.items.toList(); val folders = v.vault.folders()
        exec(net) { syncNow(v, kept, items, folders) }
        m.go(Screen.Server(v.conn.id))
        KeyLog.info("machines: ${f.name} pinned ($mode, folder $folderName)")
    }

    /** Turning it down deletes the machine on the server. */
    fun reject(v: ServerView) { m.io {
        val a0 = add ?: return@io
        val f = a0.found ?: return@io
        // The result of the delete is not looked at; the add screen closes either way.
        call(v, "DELETE", "/${f.id}")
        add = null
        m.go(Screen.Server(v.conn.id))
    } }

    fun cancelAdd(v: ServerView) { add = null; m.go(Screen.Server(v.conn.id)) }

    // --- asked, in this phone ---------------------------------------------

    /** Takes up new asks from pinned machines and asks the user about each
     *  one. */
    fun pollAsks() {
        if (m.keyring == null || link == null) return
        for (v in m.servers.toList()) {
            val mine = pins[v.conn.id].orEmpty()
            if (mine.isEmpty()) continue
            val a = call(v, "GET", "/asks") ?: continue
            if (!a.good) continue
            val list = try {
                Json.parseToJsonElement(a.body).jsonObject["asks"]!!.jsonArray.map { it.jsonObject }
            } catch (e: Exception) { continue }

            for (ask in list) {
                val askId = ask.str("id")
                val pin = mine.firstOrNull { it.id == ask.str("machine") } ?: continue
                // add returns false for an ask id already in the set, so an ask still listed on a
                // later poll is not put to the user twice.
                if (!handled.add(askId)) continue
                // An item outside the machine's folder is answered no
                // without asking.
                val item = folderItems(v.items, pin.folderId).firstOrNull { it.id == ask.str("item") }
                // Answered no at once, with no dialog.
                if (item == null) { answer(v, askId, null, pin); continue }

                // Ask for a little less than the time left before the ask expires.
                val expires = ask["expires"]?.jsonPrimitive?.longOrNull ?: (m.nowMs() + 100_000)
                // Example: expires at now + 60_000 gives a wait of 57_000. With no expires it is
                // 97_000, and an ask already past its time still gets 5_000.
                val wait = (expires - m.nowMs() - 3_000).coerceIn(5_000, 110_000)
                val folderName = v.vault.folders()[pin.folderId].orEmpty()
                exec(questions) {
                    val yes = m.askMachine(
                        "Allow ${pin.name} to read ${item.name}?",
                        "It is in its folder $folderName.",
                        wait)
                    // The answer is handed back through m.later rather than sent from the ask
                    // worker.
                    m.later { answer(v, askId, if (yes) item else null, pin) }
                }
            }
            // Cleared once it holds more than MAX_ITEMS ids so it cannot grow without end. After
            // that, asks the server still lists are taken up again.
            if (handled.size > MAX_ITEMS) handled.clear()
        }
    }

    internal fun answer(v: ServerView, askId: String, item: VaultItem?, pin: PinnedMachine) {
        fun deny() { call(v, "POST", "/asks/$askId", buildJsonObject { put("allow", false) }.toString()) }
        if (item == null) { deny(); return }
        // Only an item still in the folder is sent.
        val still = folderItems(v.items, pin.folderId).firstOrNull { it.id == item.id }
        if (still == null) { deny(); return }
        val a = call(v, "GET", "/${pin.id}") ?: run { deny(); return }
        if (!a.good) { deny(); return }
        val m2 = try {
            Json.parseToJsonElement(a.body).jsonObject["machine"]!!.jsonObject
        } catch (e: Exception) { deny(); return }
        // The machine's keys must still match the pin.
        val locker = MachineLocker(pin.id, pin.public)
        try {
            locker.check(BwCrypto.unb64(m2["signPub"]!!.jsonPrimitive.content),
                BwCrypto.unb64(m2["boxPub"]!!.jsonPrimitive.content))
        }
        catch (e: PinMismatch) {
            warnings[pin.id] = e.message ?: ""
            deny()
            return
        }
        catch (e: Exception) { deny(); return }

        // The ask id goes into the locked answer along with the item.
        val locked = locker.answer(machineItem(still), askId)
        call(v, "POST", "/asks/$askId",
            buildJsonObject { put("allow", true); put("locked", locked) }.toString())
        m.later { m.activity.add("You let ${pin.name} read ${still.name}") }
    }

    fun lock() {
        rows.clear(); warnings.clear(); reads.clear()
        // handled is cleared too, so asks still waiting on the server are put to the user again
        // after the next unlock.
        problem.clear(); pins.clear(); sent.clear(); lastRun.clear(); handled.clear()
        add = null
    }
}
