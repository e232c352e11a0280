package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.ListedVault
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Readiness
import org.zalvotix.vault.core.Sealed

class VaultModel(private val connectorStore: FileConnectorStore, private val mono: () -> Long, private val link: ZalvoTixLink?, private val inline: Boolean, private val iterations: Int, private val pinIterations: Int, private val autoLock: AutoLock) {
  // The worker that io hands its jobs to.
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
  private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
  // When each owned server was last asked for a previous keyring, by server id.
  private val healTried = HashMap<String, Long>()
  @Volatile
  private var openedByCaller: Boolean = false
  // The main password of the open keyring.
  private var mainPw: String? = null
  // True once the keyring has been healed from its asides since it was opened.
  private var asidesHealed: Boolean = false

  private val openTypeState: MutableState<ItemType?> = mutableStateOf(null)
  private val openFolderState: MutableState<String?> = mutableStateOf(null)
  private val searchOpenState: MutableState<Boolean> = mutableStateOf(false)
  private val searchQueryState: MutableState<String> = mutableStateOf("")

  fun hasConnector(): Boolean = connectorStore.read() != null || keyring != null

  fun itemsOf(id: String): ServerView? = servers.firstOrNull { it.conn.id == id }

  // Runs work on the worker thread while the page shows busy; with inline it runs
  // right here instead.
  fun io(work: () -> Unit) {
    // Inline work neither sets nor clears busy.
    if (inline) {
      work()
      return
    }
    // busy is set on the calling thread before the job is queued. The finally clears it even when
    // the work throws.
    busy = true
    worker.execute {
      try {
        work()
      } finally {
        busy = false
      }
    }
  }

  // Moves to a page. notice is cleared so one page's wording cannot follow the
  // screen to the next.
  fun go(s: Screen) {
    screen = s
    notice = null
  }

  var openType: ItemType?
    get() = openTypeState.value
    set(value) { openTypeState.value = value }

  var openFolder: String?
    get() = openFolderState.value
    set(value) { openFolderState.value = value }

  var searchOpen: Boolean
    get() = searchOpenState.value
    set(value) { searchOpenState.value = value }

  var searchQuery: String
    get() = searchQueryState.value
    set(value) { searchQueryState.value = value }

  // The view of the server with this id, or null.
  fun serverView(id: String): ServerView? = servers.firstOrNull { it.conn.id == id }

  // Finds a view by its id, its link ids or the sid its keyring server carries.
  fun viewNow(id: String): ServerView? {
    if (id.isBlank()) return null
    // This iterates over a copy, so returning early or a change to servers does not disturb it.
    servers.toList().forEach {
      if (it.conn.id == id || it.conn.linkId == id || it.linkId == id) return it
      val kept = keyring?.server(it.conn.id)
      if (kept != null && kept.sid == id) return it
    }
    return null
  }

  // Move a server up (by = -1) or down (by = +1) the list. Stops at the ends.
  fun moveServer(id: String, by: Int) {
    // An unknown id gives -1, which the guard below rejects.
    val from = servers.indexOfFirst { it.conn.id == id }
    val to = from + by
    if (from < 0 || to < 0 || to >= servers.size) return
    // After the removal, indices shift, and inserting at to gives a swap with the neighbour. For
    // [a,b,c], moving b by +1 gives from 1, to 2, [a,c] after the removal, then [a,c,b].
    servers.add(to, servers.removeAt(from))
    saveOrder()
  }

  private fun saveOrder() {
    // The order is kept as server ids joined by commas.
    putSetting("order", servers.joinToString(",") { it.conn.id })
  }

  // A view is settled once it has loaded, is opened or fixed, is online and is not
  // shown from a copy.
  fun settled(v: ServerView): Boolean =
    !v.loading && (v.access is Access.Opened || v.access is Access.Fixed) &&
      !v.offline && v.viaCopy == null

  // Server ids of the owned vaults the link lists that Readiness still counts as
  // pending, judged from their keyring entries and the views that show them.
  fun listedPending(): List<String> {
    val k = keyring ?: return emptyList()
    val rows = ArrayList<ListedVault>()
    val shown = servers.toList()
    for (ls in linkServers.toList()) {
      // Link servers without a server id are never counted.
      val id = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
      if (!ls.owned) continue
      val entries = entriesOf(k, ls)
      if (entries.isEmpty()) {
        // Without keyring entries a vault only counts when it has an address or a
        // kept keyring.
        if (vaultAddress(ls) != null || ls.keyringKept) {
          rows.add(ListedVault(id, false, false, false))
        }
        continue
      }
      for (c in entries) {
        val v = shown.firstOrNull { it.conn.id == c.id }
        rows.add(ListedVault(id, true, v != null,
          v != null && settled(v)))
      }
    }
    return Readiness.pending(rows)
  }

  // True once every placed keyring server has a view and none is still loading.
  fun vaultsReady(): Boolean {
    val k = keyring ?: return false
    val shown = servers.toList()
    // Only counts are compared, so any views at all can make up the number of placed servers.
    return shown.size >= k.servers.count { !it.unplaced } && shown.none { it.loading }
  }

  // Whether the link answers with a server list. Without a link there is nothing to
  // wait for.
  fun linkAnswers(): Boolean {
    val l = link ?: return true
    return try {
      l.servers() != null
    } catch (e: Exception) {
      false
    }
  }

  // Finds the view for an id: by its own id, its link ids or its keyring sid, and
  // last by the link's server of that id, matched on address or name. A view found
  // through the link remembers the id.
  fun serverFor(id: String): ServerView? {
    if (id.isBlank()) return null
    serverView(id)?.let { return it }
    servers.firstOrNull {
      it.conn.linkId == id || it.linkId == id || keyring?.server(it.conn.id)?.sid == id
    }?.let { return it }
    val l = link ?: return null
    val listed = try {
      l.servers()
    } catch (e: Exception) {
      null
    } ?: return null
    val ls = listed.firstOrNull { it.id == id } ?: return null
    val address = vaultAddress(ls)
    // With no address, the match is by name alone, and the first match wins.
    val v = servers.firstOrNull { view ->
      (address != null && view.conn.addresses.any { it == address }) || view.conn.name == ls.name
    } ?: return null
    rememberLink(v, id)
    return v
  }

  private fun rememberLink(v: ServerView, id: String?) {
    if (id == null) return
    v.linkId = id
    val k = keyring ?: return
    val kept = k.server(v.conn.id) ?: return
    // The keyring is written only when the stored link id differs.
    if (kept.linkId != id) {
      k.put(kept.copy(linkId = id))
    }
  }

  fun closeSettings() {
    // Without an open keyring but with a connector file, the lock page is shown instead of Home.
    go(if (keyring == null && hasConnectorFile) Screen.Locked else Screen.Home)
  }

  fun showLockPage() {
    if (keyring == null && screen == Screen.Settings) {
      closeSettings()
    }
  }

  // Goes one page back. Returns false on Home and the lock page, where there is
  // nowhere back to go.
  fun back(): Boolean {
    when (val s = screen) {
      is Screen.Home, is Screen.Locked -> return false
      is Screen.AddServer -> {
        start = Start.Form
        moreOptions = false
        go(Screen.Home)
      }
      is Screen.ChangeServer -> go(Screen.Server(s.id))
      is Screen.Item -> go(Screen.Server(s.id))
      is Screen.Folders -> go(Screen.Server(s.id))
      is Screen.AddMachine -> {
        machines.add = null
        go(Screen.Server(s.id))
      }
      is SharingScreen -> go(Screen.Server(s.id))
      is ShareScreen -> go(SharingScreen(s.id))
      is Screen.EditItem -> go(s.itemId?.let { Screen.Item(s.id, it) } ?: Screen.Server(s.id))
      is Screen.Settings -> closeSettings()
      is Screen.OpenFile -> go(
        if (keyring != null) Screen.Copies
        else if (hasConnectorFile) Screen.Locked
        else Screen.Home
      )
      is Screen.RecoveryKey -> {
        // While the key is shown automatically, back stays on this page yet still returns true.
        if (!recoveryAuto) {
          recoveryKey = null
          go(if (keyring != null) Screen.Settings else Screen.Home)
        }
      }
      is Screen.ChangeAll, is Screen.ChangeMain, is Screen.Copies, is Screen.OtherDevices,
      is Screen.BackupServer, is Screen.AutoLock, is Screen.Pin, is Screen.AllowedApps,
      is Screen.NeverSites -> go(Screen.Settings)
      else -> go(Screen.Home)
    }
    return true
  }

  // Opens the keyring with what was typed: as the password, then as a one-time code,
  // then through the password sealed on this device.
  fun unlock(main: String) {
    io {
      val t0 = System.nanoTime()
      val d0 = Sealed.derivations.get()
      val (k, problem) = Keyring.open(connectorStore, main, iterations)
      stepLog("unlock: Keyring opened", t0, d0)
      if (k == null) {
        // A damaged connector cannot be opened by any secret, so the code and the seal are not
        // tried.
        if (problem == ConnectorProblem.DAMAGED) {
          lockedError = null
          connectorDamaged = true
          return@io
        }
        val code = OnePass.code(main)
        // When the typed text already is the code, the first open tried it, so another costly
        // derivation is skipped.
        if (code != null && code != main) {
          val (byCode, codeProblem) = Keyring.open(connectorStore, code, iterations)
          if (byCode != null) {
            afterOpen(byCode, code)
            offerPassword()
            return@io
          }
          if (codeProblem == ConnectorProblem.DAMAGED) {
            lockedError = null
            connectorDamaged = true
            return@io
          }
        }
        val seal = readPassSeal()
        if (seal != null) {
          val plain = Sealed.open("lvpass", seal, main, pinIterations).plain
          val pass = if (plain != null) String(plain, Charsets.UTF_8) else null
          if (pass != null) {
            val (bySeal, sealProblem) = Keyring.open(connectorStore, pass, iterations)
            if (bySeal != null) {
              afterOpen(bySeal, pass)
              return@io
            }
            if (sealProblem == ConnectorProblem.DAMAGED) {
              lockedError = null
              connectorDamaged = true
              return@io
            }
            // The seal opened but its password no longer opens the keyring, so the seal is dropped
            // and only the recovery code can help.
            dropPassSeal()
            lockedError = "Your password no longer opens LibreVault on this device. Use your recovery code."
            return@io
          }
          // A seal exists but the typed text did not open it.
          lockedError = "That isn't your password or recovery code."
          return@io
        }
        lockedError = "That isn't the Keyring password."
        connectorDamaged = false
        return@io
      }
      afterOpen(k, main)
      // A one-time code typed on the first try also leads to the offer to set a password.
      if (OnePass.code(main) == main) {
        offerPassword()
      }
    }
  }

  private fun afterOpen(k: Keyring, main: String) {
    // Read up front, before the steps below run.
    val byCaller = openedByCaller
    lockedError = null
    connectorDamaged = false
    unlockReason = null
    lockedNotice = null
    autoLock.touch()
    mainPw = main
    val t0 = System.nanoTime()
    val d0 = Sealed.derivations.get()
    keyring = k
    setUpDevices(k, main)
    stepLog("unlock: places and doors", t0, d0)
    loadServers(k)
    stepLog("unlock: servers listed", t0, d0)
    screen = Screen.Home
    stepLog("unlock: Home shown, everything after this runs in the background", t0, d0)
    backToCaller()
    asidesHealed = false
    keepSoon()
    refreshLinks()
    if (!byCaller) {
      offerRecoveryKey()
    }
  }

  private fun healKeyring() {
    val k = keyring ?: return
    val main = mainPw ?: return
    val l = link ?: return
    // Healing from asides runs at most once per open. afterOpen resets the flag, and a throw there
    // is swallowed so the owned servers are still asked.
    if (!asidesHealed) {
      asidesHealed = true
      runCatching { k.healFromAsides() }.getOrNull()?.let { announceHealed(k, it) }
    }
    val found = ArrayList<String>()
    val keeper = KeyringKeeper(k, carrier(l), main)
    // If the keeper is not strong enough, no server is asked and healTried is left untouched.
    if (!keeper.strongEnough) return
    for (ls in ownedServers()) {
      val id = ls.serverId!!
      // The unset default is Long.MIN_VALUE / 2 rather than Long.MIN_VALUE, so now minus it cannot
      // overflow and an id never asked always clears the 600000 gap. The time is stored before
      // asking, so a slow ask is not repeated by the next pass.
      val now = mono()
      // Each server is asked again only after a pause; a failed ask may be retried
      // at once.
      if (now - (healTried[id] ?: Long.MIN_VALUE / 2) >= 600000L) {
        healTried[id] = now
        try {
          keeper.previous(id)?.let { found.add(it) }
        } catch (e: Exception) {
          // Removing the entry rather than keeping the time lets the next pass ask this server
          // again.
          healTried.remove(id)
        }
      }
    }
    if (found.isEmpty()) return
    val back: List<ConnServer> = try {
      k.heal(found)
    } catch (e: Exception) {
      // A failed heal is still announced, with an empty list.
      emptyList()
    }
    announceHealed(k, back)
  }
}
