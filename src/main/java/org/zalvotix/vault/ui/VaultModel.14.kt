package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.LinkPick
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.SidTeacher

// This file shows one part of the VaultModel class: the link-refresh logic that
// reads the server list from the link, learns and hides entries, adopts late
// servers and pulls the kept Keyring when a saved password is refused.
// Members used here but declared in other parts of the class:
//   val keyring: Keyring?
//   var linkAnswered: Boolean
//   val keepKeyring: Boolean
//   private fun healKeyring()
//   private fun repickEntries()
//   private fun vaultFor(cfg: ServerConfig): ServerVault
//   internal fun loadServers(k: Keyring)
//   private fun setNotHere(i: Int)
//   private fun reopenMembers(list: List<VaultLinkServer>)
//   private fun retryRefused(ids: Set<String>)
//   private fun autoCopyRetry()
//   private fun reopenWhereAccountChanged(k: Keyring)
//   private fun placeFound()
//   private fun askWhere()
//   fun keepsMine(s: VaultLinkServer): Boolean
//   private fun membersOwn(s: VaultLinkServer): Boolean
//   private fun carrier(l: ZalvoTixLink): KeptCarrier
//   private fun placeAll()
//   private fun forgotFlow()
//   private fun checkJoin()
//   private fun autoSetUp()
//   private fun autoBackup()
//   private fun isMemberVault(s: VaultLinkServer): Boolean
//   private fun accountFor(s: VaultLinkServer): String?
//   private fun keptTitle(s: VaultLinkServer): String
//   private fun vaultAddress(s: VaultLinkServer): String?
//   private fun probeLinked()
//   private fun autoPick()
//   companion object
class VaultModel(
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
) {

    private var mainPw: String? = null
    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    private val linkFound: SnapshotStateMap<String, Found> = mutableStateMapOf()
    private val accessOf = HashMap<String, ServerAccess>()
    private val refusedOnce = HashSet<String>()
    private val retried = HashSet<String>()
    private val refusedPullAt = HashMap<String, Long>()
    private val hiddenSids = HashSet<String>()
    private val goneWatch = GoneWatch()
    private val pulled = HashMap<String, PullResult>()
    private val pulledAt = HashMap<String, Long>()
    private val signedInAt = HashMap<String, Long>()
    private val firstSeenAt = HashMap<String, Long>()

    private fun refreshLinksNow() {
        val link = link ?: return
        val list = try { link.servers() } catch (e: Exception) { null }
        linkAnswered = list != null
        // This snapshot is taken before the steps below run, so pullForRefused and retryRefused
        // both see the refused set as it stood at the start of this refresh. It is empty when the
        // link did not answer.
        val notYet = if (list != null) refusedOnce.toSet() else emptySet()
        // The first moment we saw each server.
        list?.forEach { firstSeenAt.getOrPut(it.id) { mono() } }
        // The observed list is replaced only when its contents differ, so an unchanged answer does
        // not clear and refill it.
        if (list != null && list != linkServers.toList()) {
            linkServers.clear(); linkServers.addAll(list)
        }
        // Drop a found answer for a member vault when the list's memberVault state now contradicts it.
        list?.forEach {
            if (!isMemberVault(it)) return@forEach
            val answer = linkFound[it.id]
            // && binds tighter than ||, so each pair is tested on its own.
            if (answer == Found.VAULT && it.memberVault != "ready" || answer == Found.NONE && it.memberVault == "ready")
                linkFound.remove(it.id)
        }
        // learnFromLink runs before adoptLate, so adoptLate's "no entries" check sees the ids just
        // stored.
        if (list != null) {
            learnFromLink(list)
            adoptLate(list)
            askWhere()
            probeLinked(); autoPick()
            autoSetUp(); autoBackup(); autoCopyRetry(); checkJoin()
            healKeyring()
            repickEntries()
            placeAll()
            forgotFlow()
            reopenMembers(list)
            pullForRefused(notYet)
            retryRefused(notYet)
        }
    }

    private fun pullForRefused(held: Set<String>) {
        val ring = keyring ?: return
        val main = mainPw ?: return
        val link = link ?: return
        // Nothing is read back unless the Keyring is kept.
        if (!keepKeyring) return
        // Entries whose saved password was refused, or that wait for a password.
        val targets = servers.toList().filter {
            it.conn.id in held || it.conn.id in refusedOnce || it.access is Access.NeedsPassword
        }
        var merged = false
        for (sv in targets) {
            val entry = ring.server(sv.conn.id) ?: continue
            val sid = entry.sid ?: continue
            // Only a server the members own, whose member vault is ready.
            val srv = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) } ?: continue
            if (srv.memberVault != "ready") continue
            // At most one read per server every 20 seconds.
            val now = mono()
            // The default of Long.MIN_VALUE / 2 makes the first read due without overflowing the
            // subtraction. With mono() at 5_000, the gap is about 4.6e18, which is at least
            // 20_000. Stamping before the read means a failed read also waits 20 seconds.
            if (now - (refusedPullAt[sid] ?: Long.MIN_VALUE / 2) < 20_000L) continue
            refusedPullAt[sid] = now
            val kept = try { KeyringKeeper(ring, carrier(link), main).pull(sid) }
                       catch (e: Exception) { KeptOutcome(Kept.FAILED, "Can't reach it now.") }
            // entry was read before the pull, so a differing password after the merge means the
            // pull brought a newer one.
            val moved = kept.merged && ring.server(entry.id)?.password != entry.password
            KeyLog.info("vault ${entry.id}: saved password refused, the Keyring kept on server $sid was read: " +
                "${kept.state}${if (moved) ", it holds a newer password" else ""}")
            // A newer password came in: forget the vault's copy so the entry is tried again.
            if (moved) {
                sv.vault.forgetCopy()
                retried.remove(entry.id)
            } else if (!kept.merged) continue
            merged = true
        }
        // The Keyring is reloaded and relearned once after the loop, not once per entry.
        if (merged) {
            loadServers(ring)
            learnFromLink(linkServers.toList())
        }
    }

    private fun entriesOf(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        ls.serverId?.takeIf { it.isNotBlank() }?.let { sid ->
            val hit = k.servers.filter {
                val s = it.sid ?: return@filter false
                s == sid || s in ls.formerIds
            }
            if (hit.isNotEmpty()) return hit
        }
        // Next, entries bound to this link id.
        k.servers.filter { it.linkId == ls.id }.takeIf { it.isNotEmpty() }?.let { return it }
        // Last, placed entries that share the vault's address or the server's name.
        val addr = vaultAddress(ls)
        return k.servers.filter { c ->
            val seen = k.resolve(c)
            // Unplaced entries never match here. With no vault address, only the name can match.
            !seen.unplaced && (addr != null && addr in seen.addresses || seen.name == ls.name)
        }
    }

    private var loggedList: String? = null
    private fun learnFromLink(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        logList(list)
        // Which listed server owns each entry.
        val lsIds = LinkPick.owners(list,
            { it.serverId?.takeIf { id -> id.isNotBlank() } },
            { ls -> teachable(k, ls) }
        )
        for (ls in list) {
            val liveId = ls.serverId?.takeIf { it.isNotBlank() }  // a blank id counts as none
            for (entry in teachable(k, ls)) {
                // Identity, not equality: the entry is handled only under the very list element
                // the owner map picked, even if another element is equal to it.
                if (lsIds[entry.id] !== ls) continue  // owned by another listed server
                val sid = entry.sid
                // This covers an entry with no id and one holding a former id. teachable lets no
                // other mismatch through.
                val e = if (liveId != null && sid != liveId) {
                    // The entry's id is missing or an older one: store the current id.
                    k.put(entry.copy(sid = liveId))
                    // The entry is read back after put, and skipped if it is not there.
                    val stored = k.server(entry.id) ?: continue
                    KeyLog.info("entry ${entry.id} matched server $liveId, its id was ${if (sid == null) "not known yet" else "an older one"}")
                    stored
                } else entry
                // The list names the server again, so it is no longer hidden.
                if (liveId != null) hiddenSids.remove(liveId)
                // A blank address or the placeholder address, compared ignoring case, counts as no
                // known account.
                val known = k.resolve(e).email.let { if (it.isBlank() || it.equals("vault@librevault.invalid", true)) null else it }
                if (k.noteSeen(e.id, AppSeen(
                            liveId ?: e.sid,
                            keptTitle(ls),
                            vaultAddress(ls),
                            accountFor(ls) ?: known ?: "vault@librevault.invalid",
                            ls.vaultCertSha256,
                            ls.owned,
                            ls.keyringKept,
                        ))) {
                    KeyLog.info("entry ${e.id} placed from the app's list (server ${liveId ?: ls.id})")
                }
                val liveAccount = accountFor(ls)
                if (liveAccount != null) k.noteAccount(e.id, liveAccount)
            }
        }
        reopenWhereAccountChanged(k)
        hideGone(k, list)
        placeFound()
    }

    /**
     * The entries of [ls] that may learn its server id: those with no id, its current id, or one of its former ids.
     */
    private fun teachable(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        val liveId = ls.serverId?.takeIf { it.isNotBlank() }
        return entriesOf(k, ls).filter { e ->
            val sid = e.sid
            // When the listed server has no id, all of its entries are teachable.
            liveId == null || sid == null || sid == liveId || sid in ls.formerIds
        }
    }

    private fun logList(list: List<VaultLinkServer>) {
        // Server id (or link id) plus '+' for an owned server; logged only when it changes.
        val sig = list.joinToString(",") { "${it.serverId?:it.id}${if (it.owned) "+" else ""}" }
        if (sig == loggedList) return
        loggedList = sig
        KeyLog.info("link list received: ${list.size} servers (${list.count { it.owned }} owned)")
    }

    /**
     * Hide the placed servers the app no longer lists; the vault and its password are kept.
     */
    private fun hideGone(k: Keyring, list: List<VaultLinkServer>) {
        val known = HashSet<String>()
        list.forEach { ls -> entriesOf(k, ls).forEach { known.add(it.id) } }
        val listed = k.places?.listPlaced().orEmpty()
        val gone = goneWatch.pass(
            listed,
            known,
            list.count { !it.serverId.isNullOrBlank() }
        )
        if (gone.isEmpty()) return
        for (id in gone) {
            // The id is read before unplace.
            val sid = k.server(id)?.sid
            // The view, the access and the hidden id are dropped only when unplace reports a
            // change.
            if (k.unplace(id)) {
                servers.removeAll { it.conn.id == id }
                accessOf.remove(id)
                // Remember the hidden server's id.
                if (sid != null) hiddenSids.add(sid)
                KeyLog.info("entry $id hidden: the app no longer lists its server (${sid ?: "no id"}); the vault and its password are kept")
            }
        }
        // This is reached only when something was hidden in this pass.
        setNotHere(k.servers.count { k.resolve(it).unplaced })
    }

    private fun adoptLate(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val link = link ?: return
        var merged = false
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
            if (!keepsMine(ls)) continue
            // Only servers that keep this Keyring and have no entry yet are adopted.
            if (entriesOf(k, ls).isNotEmpty()) continue
            val now = mono()
            // Read the kept Keyring at most once every 20 seconds per server, until it opened.
            val pullDue = now - (pulledAt[sid] ?: Long.MIN_VALUE / 2) >= 20_000L
            if (pulled[sid] != PullResult.OPENED && pullDue) {
                pulledAt[sid] = now
                val kept = try { KeyringKeeper(k, carrier(link), main).pull(sid) }
                   catch (e: Exception) { KeptOutcome(Kept.FAILED, "Can't reach it now.") }
                val result = PullResult.of(kept)
                result?.let { pulled[sid] = it }
                KeyLog.info("server $sid joined later: kept Keyring read, ${kept.state}${if (kept.merged) ", merged" else ""}${if (result == null) " (will try again)" else ""}")
                if (kept.merged) { loadServers(k); merged = true }
            }
            // Still no entry: find one whose saved password opens this server, at most every 80 seconds.
            if (!merged && entriesOf(k, ls).isEmpty()) {
                if (now - (signedInAt[sid] ?: Long.MIN_VALUE / 2) >= 80_000L) {
                    // The stamp is set before the probe, so a probe that finds nothing still waits
                    // 80 seconds.
                    signedInAt[sid] = now
                    vaultAddress(ls)?.let { liveUrl ->
                        SidTeacher.teach(k, sid) { raw ->
                            val config = ServerConfig(
                                raw.id, keptTitle(ls), liveUrl,
                                accountFor(ls) ?: "vault@librevault.invalid",
                                vaultCertSha256 = ls.vaultCertSha256)
                            ServerAccess(vaultFor(config), k).openFromConnector() is Access.Opened
                        }?.let {
                            KeyLog.info("entry $it had no server id: its saved password opens server $sid, so it is that server")
                            merged = true
                        }
                    }
                }
            }
        }
        // Entries merged or taught above now get their ids and places from the list.
        if (merged) learnFromLink(list)
    }

}
