package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptAnswer
import org.zalvotix.vault.core.KeptCarrier
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.Removal
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.VaultMaking

class VaultModel(
    // The link to ZalvoTix: asked where servers are, and carries the kept Keyring.
    // Null when there is none.
    private val link: ZalvoTixLink?,
    // A monotonic clock in milliseconds, used to space out asks and keepings.
    private val mono: () -> Long,
    // Asked where a server is on the private network, after the link.
    private val vpnPlaces: PlaceSource,
) {

    // The main password, which the KeyringKeeper needs to place or remove the Keyring on
    // your servers.
    private var mainPw: String? = null

    // The servers shown on this screen.
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    // The servers known through the link.
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()

    /** The access opened on each server, by server id. */
    private val accessOf = HashMap<String, ServerAccess>()

    // Servers already refused once.
    private val refusedOnce = HashSet<String>()

    // Servers already retried once.
    private val retried = HashSet<String>()

    // Server ids you chose to hide; they are not asked where they are.
    private val hiddenSids = HashSet<String>()

    // The last pull for each server, by server id, which decides whether an automatic
    // set-up must wait.
    private val pulled = HashMap<String, PullResult>()

    // Why a set-up waits on each server, by id, so the same reason is logged once and a
    // different reason is logged again.
    private val holdLogged = HashMap<String, String>()

    // When each server was last asked where it is, so it is asked at most once a minute.
    private val whereAt = HashMap<String, Long>()

    // What went wrong with the last typed address for a hidden vault, or null.
    var addressMessage by mutableStateOf<String?>(null)

    /**
     * Whether an automatic set-up may go ahead for [s]. A server you own that is not a
     * member vault may be held back by [VaultMaking.hold]; the reason is logged once.
     */
    private fun mayMake(k: Keyring, s: VaultLinkServer): Boolean {
        if (s.owned && !isMemberVault(s)) {
            // A null reason means the set-up may go ahead. A missing account is passed as an empty
            // string.
            val block = VaultMaking.hold(
                entriesOf(k, s).isNotEmpty(), s.keyringKept, accountFor(s) ?: "",
                s.serverId?.let { pulled[it] },
            )
            ?: return true   // the set-up can happen
            // Log the reason once, and again only when it changes.
            if (holdLogged[s.id] != block) {
                // Keyed by the view id but logged with the server id where there is one.
                holdLogged[s.id] = block
                KeyLog.info("auto set-up waits for server ${s.serverId ?: s.id}: ${block}")
            }
            return false
        }
        return true
    }

    /**
     * Reopens each placed server whose account no longer matches the one its view shows,
     * with a fresh view and fresh access.
     */
    private fun reopenWhereAccountChanged(k: Keyring) {
        // Views whose server is no longer in the Keyring are skipped.
        servers.toList().forEach { v ->
            val server = k.server(v.conn.id) ?: return@forEach
            val mine = k.resolve(server)
            if (mine.unplaced) return@forEach
            // Accounts are compared ignoring case, so only a different address reopens the view.
            if (!mine.email.equals(v.conn.email, ignoreCase = true)) {
                val i = servers.indexOf(v)
                if (i < 0) return@forEach
                // Access and retry state for the old account does not carry over.
                accessOf.remove(v.conn.id); refusedOnce.remove(v.conn.id)
                retried.remove(v.conn.id)
                val fresh = viewOf(k, server)
                // The fresh view keeps the old link id, and it takes the old view's slot so the
                // order stays.
                fresh.linkId = v.linkId
                servers[i] = fresh
                refresh(fresh)
            }
        }
    }

    /**
     * Adds the servers that have become placed to the list, in the saved order, and counts
     * those that are not placed yet.
     */
    private fun placeFound() {
        val k = keyring ?: return
        val have = servers.map { it.conn.id }.toSet()
        val added = k.servers.filter { it.id !in have && !k.resolve(it).unplaced }
        // Counted before the early return, so the count updates even when nothing new is placed.
        setNotHere(k.servers.count { k.resolve(it).unplaced })
        if (added.isEmpty()) return
        val order = ServerOrder.parse(setting("order"))
        val addedView = added.map { viewOf(k, it) }
        // Existing views are sorted again along with the new ones by the saved order.
        val sorted = ServerOrder.sort(servers.toList() + addedView, order) { it.conn.id }
        servers.clear()
        servers.addAll(sorted)
        // Only new views are refreshed; existing ones keep their state.
        addedView.forEach(::refresh)
    }

    /**
     * The vault address in a where-reply, or null when the server isn't known: its vault
     * URL, else its first http or https address.
     */
    private fun whereAddress(w: WhereReply): String? {
        if (!w.known) return null
        // A blank vault URL falls back to the first web address, and other schemes are ignored.
        return (w.vaultUrl.takeIf { it.isNotBlank() }
            ?: w.addresses.firstOrNull { it.startsWith("http://") || it.startsWith("https://") })
            ?.let(Companion::normalise)
    }

    private fun askWhere() {
        val k = keyring ?: return
        val waiting = k.servers.filter { k.resolve(it).unplaced }
        for (s in waiting) {
            // Servers without a server id cannot be asked and are skipped.
            val key = s.sid ?: continue
            if (key in hiddenSids) continue
            val now = mono()
            // Halving Long.MIN_VALUE keeps now minus it from overflowing, so a server never asked
            // passes the one-minute check at once. With Long.MIN_VALUE itself the difference would
            // wrap negative and the server would never be asked.
            if (now - (whereAt[key] ?: (Long.MIN_VALUE / 2)) < 60_000) continue
            whereAt[key] = now   // Stamped before asking, answered or not, so a server is never over-asked.
            // Ask the link first, then the private network.
            val turns = listOf(
                "app" to { link?.where(key) },
                "vpn" to { vpnPlaces.where(key) },
            )
            for ((from, ask) in turns) {
                // A source that throws or answers nothing is passed over for the next one.
                val turn = (try { ask() } catch (e: Exception) { null }) ?: continue
                val address = whereAddress(turn) ?: continue
                k.noteSeen(s.id, AppSeen(
                    serverKey = key,
                    name = turn.name.takeIf { it.isNotBlank() } ?: "A server",
                    address = address,
                    fromApp = from,
                ))
                break   // The second place is not asked, because the first answered.
            }
        }
        placeFound()
    }

    /** Places [v] at an address the user typed. */
    fun typeAddress(v: ServerView, typed: String) = io {
        val k = keyring ?: return@io
        val server = k.server(v.conn.id) ?: return@io
        // Each reading of the typed address is probed, and the first that answers is
        // noted; when none answers, the first reading is noted.
        val candidates = Companion.addressCandidates(typed)
        // A typed value with no readings notes nothing.
        val first = candidates.firstOrNull() ?: return@io
        val found = candidates.firstOrNull {
            // Any answer other than UNREACHABLE counts, even a refusal, since only reachability is
            // tested.
            vaultFor(ServerConfig(server.id, v.name, it, "vault@librevault.invalid")).probe() !=
                Probe.UNREACHABLE
        } ?: first
        k.noteTyped(server.id, server.sid, v.name, found)
        placeFound()
    }

    /**
     * Places a hidden vault at a typed address: every unplaced vault that has a password is
     * tried at each reading of the address, and the first that opens is placed there.
     */
    fun typeAddressForHidden(typed: String) = io {
        val k = keyring ?: return@io
        addressMessage = null
        // Only vaults with a stored password can be opened, so only those are tried.
        val hidden = k.servers.filter { k.resolve(it).unplaced && it.password != null }
        // Addresses are the outer loop, so the earliest reading that opens any vault wins. Opens
        // tried can reach readings times vaults.
        val opened = Companion.addressCandidates(typed).firstNotNullOfOrNull { address ->
            hidden.firstNotNullOfOrNull { server ->
                val vault = vaultFor(ServerConfig(server.id, "A server", address, "vault@librevault.invalid"))
                if (ServerAccess(vault, k).openFromConnector() is Access.Opened) server to address else null
            }
        }
        if (opened == null) {
            addressMessage = "No vault in your Keyring opens at that address."
        } else {
            k.noteTyped(opened.first.id, opened.first.sid, "A server", opened.second)
            placeFound()
        }
    }

    /** What the last keeping on one server gave, and when. */
    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    // What keeping the Keyring on each of your servers last gave, by server id.
    val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()

    /** Whether to keep the Keyring on your servers, and whether the main password is too weak for it. */
    var keepKeyring by mutableStateOf(false); private set
    var keepWeak by mutableStateOf(false); private set
    var keepMessage by mutableStateOf<String?>(null)
    @Volatile private var keepDirty = false
    /** Set while placing, so at most one placing runs at a time. */
    private val placing = AtomicBoolean(false)

    /** Whether [s] keeps your Keyring: you own it, or it keeps your own Keyring. */
    fun keepsMine(s: VaultLinkServer) = s.owned || s.ownKeyring

    /** True when [s] is a server you don't own that keeps your own Keyring. */
    private fun membersOwn(s: VaultLinkServer) =
        s.ownKeyring && !s.owned

    /**
     * Servers you own or that keep your own Keyring, and only those with a non-blank server id.
     */
    private fun ownedServers(): List<VaultLinkServer> =
        linkServers.toList().filter { keepsMine(it) && !it.serverId.isNullOrBlank() }

    /**
     * A failure to reach the link becomes a not-accepted answer instead of an exception.
     */
    private fun carrier(l: ZalvoTixLink): KeptCarrier =
        KeptCarrier { s, o, t, r ->
            try { l.keyring(s, o, t, r) } catch (e: Exception) { KeptAnswer(false, "Can't reach it now.") }
        }

    /**
     * Places the Keyring on each of your servers where it is due: when it changed, when
     * nothing is recorded yet, half an hour after it was placed, and five minutes after a
     * failure or a later. Runs again, up to three times in all, when it changed meanwhile;
     * a merge reloads the servers.
     */
    private fun placeAll() {
        val k = keyring ?: return
        val pw = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        // Only one run at a time; the finally block resets the flag on every early return inside
        // the try.
        if (!placing.compareAndSet(false, true)) return
        try {
            var tries = 0
            do {
                // Read and cleared before placing, so a change made during this pass sets it again
                // and the loop runs once more.
                val dirty = keepDirty.also { keepDirty = false }
                // With no servers to keep on, the weak warning no longer applies.
                val boxes = ownedServers(); if (boxes.isEmpty()) { keepWeak = false; return }
                val keeper = KeyringKeeper(k, carrier(l), pw)
                keepWeak = !keeper.strongEnough
                // Too weak a password places nothing and leaves the earlier statuses as they were.
                if (keepWeak) return
                var adopted = false
                for (b in boxes) {
                    val id = b.serverId!!   // non-blank: see ownedServers
                    val prior = keptStatus[id]; val now = mono()
                    val fretting = prior?.let { it.state == Kept.FAILED || it.state == Kept.LATER } == true
                    // The pass is skipped while nothing changed and the last result is recent. A
                    // PLACED result is redone after half an hour (1_800_000 ms) and a FAILED or
                    // LATER one after five minutes (300_000 ms). Any other state is redone only
                    // when the Keyring changed.
                    if (!dirty && prior != null &&
                        (prior.state != Kept.PLACED || now - prior.at <= 1_800_000L) &&
                        (!fretting || now - prior.at <= 300_000L)) continue
                    // A thrown error counts as FAILED, so this server is tried again five minutes
                    // later.
                    val out = try {
                        keeper.place(id)
                    } catch (e: Exception) {
                        KeptOutcome(Kept.FAILED, "Can't reach it now.")
                    }
                    // Stamped with the time taken before placing, which later passes measure from.
                    keptStatus[id] = KeptStatus(out.state, out.note, now)
                    if (out.merged) adopted = true
                    KeyLog.info("Keyring on server ${id}: ${out.state}${if (out.merged) ", merged" else ""}")
                }
                // A merge can change the Keyring's servers, so the views and link servers are
                // rebuilt from it.
                if (adopted) {
                    loadServers(k)
                    learnFromLink(linkServers.toList())
                }
            } while (keepDirty && ++tries < 3)
        } finally { placing.set(false) }
    }

    /** Marks the Keyring as changed and places it again in the background. */
    fun keepSoon() { keepDirty = true; quiet(::placeAll) }

    /** The server id of [v]'s server, or null. */
    fun serverIdOf(v: ServerView): String? = keyring?.server(v.conn.id)?.sid

    fun switchKeepKeyring(on: Boolean) {
        // Saved before the state changes, so the choice survives a restart.
        putSetting("keepkeyring", if (on) "on" else "off")
        keepKeyring = on; keepMessage = null
        // Turning off removes the kept copies in the background.
        if (on) keepSoon() else io(::removeKept)
    }

    /** Removes your Keyring from your servers, and says in [keepMessage] what became of each. */
    private fun removeKept() {
        val k = keyring ?: return
        val pw = mainPw ?: return
        val l = link
        // Old statuses are cleared before removing, so none of them outlive the switch-off.
        keptStatus.clear(); keepWeak = false
        val boxes = ownedServers()
        if (l == null || boxes.isEmpty()) { keepMessage = "No Keyring was kept on your servers."; return }
        val keeper = KeyringKeeper(k, carrier(l), pw)
        val removed = mutableListOf<String>(); val kept = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (b in boxes) {
            // A thrown error counts as FAILED, and that server's copy is reported as staying.
            val (res, _) = try {
                keeper.remove(b.serverId!!)   // non-null: ownedServers
            } catch (e: Exception) {
                Removal.FAILED to null
            }
            when (res) {
                Removal.REMOVED -> removed += b.name
                Removal.NOT_THIS_ONE -> kept += b.name
                Removal.FAILED -> failed += b.name
                // Servers with nothing kept are left out of the message.
                Removal.NOTHING_THERE -> {}
            }
        }
        // One sentence for each outcome; the default only when there is none.
        keepMessage = listOfNotNull(
            if (removed.isNotEmpty()) "Removed your Keyring from ${listWords(removed)}." else null,
            if (kept.isNotEmpty()) "The Keyring on ${listWords(kept)} is a different one, so it stays." else null,
            if (failed.isNotEmpty()) "Couldn't reach ${listWords(failed)}, so its copy stays." else null,
        ).joinToString(" ").ifEmpty { "No Keyring was kept on your servers." }
    }

    private fun listWords(l: List<String>) =
        if (l.size <= 1) l.joinToString() else "${l.dropLast(1).joinToString(", ")} and ${l.last()}"
}
