package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.EntryPick
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Move
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.TcpSyncServer

class VaultModel(
  // Runs after-unlock work on the calling thread when no background runner is given.
  private val inline: Boolean,
  // Key stretching rounds for a recovery open.
  private val iterations: Int,
  // Builds the ssh runner for the backup login.
  private val sshFor: (BackupLogin) -> SshExec,
  // A negative port leaves sync off.
  private val syncPort: Int,
  private val deviceName: String,
  private val link: ZalvoTixLink?,
  // Monotonic clock, in milliseconds.
  private val mono: () -> Long,
  // Runs after-unlock work when given.
  private val background: ((() -> Unit) -> Unit)?,
  private val connectorStore: FileConnectorStore,
) {
  private var mainPw: String? = null

  val servers = mutableStateListOf<ServerView>()
  // Server logins held by the vault connector.
  private val loginBook = LoginBook(connectorStore)
  // Where the vault connector is backed up. Absent until a server login is known.
  // Built from the login book after an unlock and handed to the Keyring.
  var backup: ConnectorBackup? = null

  // Named places held by the vault connector.
  val placesBook = PlacesBook(connectorStore)
  // Known devices, held by the vault connector.
  val peerBook = PeerBook(connectorStore)
  // When the saved backup name was read, by the mono clock; Long.MIN_VALUE / 2 when
  // none was read.
  private var backupNameAt: Long = Long.MIN_VALUE / 2
  val linkServers = mutableStateListOf<VaultLinkServer>()
  // Recent notable events, as lines of text shown to the user.
  private val activity = mutableStateListOf<String>()
  private var syncHost: SyncHost? = null
  private var tcp: TcpSyncServer? = null
  // When each duplicated server sid was last looked at, by the mono clock, so each
  // is looked at no more than once per ten minutes.
  private val repickTried = HashMap<String, Long>()
  // Whether the Keyring holds only ids, and whether it can go back to the older kind.
  val idOnly: Boolean get() = idOnlyState.value
  val canGoBack: Boolean get() = canGoBackState.value
  private val idOnlyState = mutableStateOf(false)
  private val canGoBackState = mutableStateOf(false)
  // The note shown after a move or a go-back. Null when nothing is shown.
  private val moveNoteState = mutableStateOf<String?>(null)
  var moveNote: String?
    get() = moveNoteState.value
    set(value) { moveNoteState.value = value }

  // Give a duplicate server entry its vault back. A duplicate is two or more entries
  // holding the one server sid. This asks each entry's vault how many items it holds
  // and lets EntryPick choose the entry to prefer.
  private fun repickEntries() {
    val k = keyring ?: return
    val sids = k.servers.mapNotNull { it.sid }
    for (sid in sids.groupBy { it }.filter { it.value.size > 1 }.keys) {
      // Ten minutes between looks at the same server.
      val now = mono()
      // Long.MIN_VALUE / 2 stands for never looked at: it makes the first look always pass, and
      // unlike Long.MIN_VALUE it keeps now minus it from overflowing. 600_000 ms is ten minutes.
      if (now - (repickTried[sid] ?: (Long.MIN_VALUE / 2)) < 600_000L) continue
      // The time is stored before the look, so a look that fails still waits ten minutes before
      // the next try.
      repickTried[sid] = now
      val candidates = k.entriesWithSid(sid)
      val occupants = candidates.associate { c ->
        val cfg = k.resolve(c)
        // An unplaced entry, a vault that does not open, or any failure counts as null rather than
        // as zero items.
        c.id to if (!cfg.unplaced) try {
          val vault = vaultFor(cfg.config())
          if (ServerAccess(vault, k).openFromConnector() is Access.Opened) vault.items().size else null
        } catch (e: Exception) { null }
        else null
      }
      // The first candidate is handed over as the current choice. Null means nothing to change.
      val pick = EntryPick.choose(candidates.first().id, occupants) ?: continue
      if (k.prefer(pick)) {
        KeyLog.info("server $sid: entry $pick holds the vault (${occupants[pick]} items), made the entry for it")
        activity.add("Chose the vault that holds your items for a server")
        loadServers(k)
      }
    }
  }

  private fun announceHealed(k: Keyring, back: List<ConnServer>) {
    // An empty list leaves the server list as it is, with no reload.
    if (back.isEmpty()) return
    for (c in back) {
      // A blank entry name falls back to the linked server's name, then to "", which is shown as
      // "A server".
      val name = k.resolve(c).name?.ifBlank { null }
        ?: linkServers.firstOrNull { it.serverId != null && it.serverId == c.sid }?.name
        ?: ""
      val shown = shownName(name).ifBlank { "A server" }
      activity.add("$shown's vault password was put back from an earlier copy")
      KeyLog.info("entry ${c.id} put back from an earlier copy")
    }
    loadServers(k)
    learnFromLink(linkServers.toList())
  }

  // Logs how long one unlock step took and how many key stretchings it ran.
  private fun stepLog(what: String, t0: Long, d0: Int) {
    // Nanoseconds to whole milliseconds, so 2_500_000 ns logs as 2 ms.
    KeyLog.info("$what: ${(System.nanoTime() - t0) / 1_000_000} ms, stretchings ${Sealed.derivations.get() - d0}")
  }

  // Runs work after the unlock on the background runner, inline, or on a daemon
  // thread. A failure is only logged.
  private fun afterUnlock(work: () -> Unit) {
    val run: () -> Unit = {
      try { work() } catch (e: Exception) {
        KeyLog.info("unlock: a background step failed (${e.javaClass.simpleName})")
      }
    }
    when {
      // A given runner is used even when inline is set.
      background != null -> background.invoke(run)
      inline -> run()
      else -> Thread(run, "librevault-after-unlock").apply { isDaemon = true }.start()
    }
  }

  private fun setIdOnly(v: Boolean) { idOnlyState.value = v }
  private fun setCanGoBack(v: Boolean) { canGoBackState.value = v }

  private fun stamp(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

  private fun moveState() {
    val k = keyring
    setIdOnly(k?.idOnly == true)
    // Going back needs both an id-only Keyring and a record of what it was moved from.
    setCanGoBack(k != null && k.idOnly && k.movedFrom() != null)
  }

  private fun moveSoon() {
    quiet {
      // After a go-back the setting is "back", so no automatic move runs again.
      if (setting("keyringmove") != "back") runMove() else moveState()
    }
  }

  private fun runMove() {
    val k = keyring ?: return
    val m = k.moveToIdOnly(stamp())
    when (m) {
      is Move.Moved -> {
        moveNote = "Your Keyring now holds only an id for each vault. " +
          "Names and addresses stay on this device."
        activity.add("$deviceName moved your Keyring to ids only")
        putSetting("keyringmove", "done")
        moveState()
        keepSoon()
      }
      is Move.Already -> moveState()
      is Move.Refused -> { moveNote = m.why; moveState() }
    }
  }

  // Sets the move setting to auto, then moves now.
  fun moveKeyringNow() = io {
    putSetting("keyringmove", "auto")
    runMove()
  }

  // Undo the move, on this device and on each owned server.
  fun goBackKeyring() = io {
    val k = keyring ?: return@io
    // Without the main password nothing is undone, not even on this device.
    val mp = mainPw ?: return@io
    when (val m = k.goBack(stamp())) {
      is Move.Refused -> { moveNote = m.why; return@io }
      is Move.Already -> { moveState(); return@io }
      is Move.Moved -> {}
    }
    putSetting("keyringmove", "back")
    moveState()
    // Tell each server to take its copy off. One that cannot be reached keeps it.
    val l = link
    val adopted = if (l != null) ownedServers() else emptyList()
    val coming = mutableListOf<String>()
    val kept = mutableListOf<String>()
    if (l != null) {
      val kp = KeyringKeeper(k, carrier(l), mp)
      for (os in adopted) {
        val outcome = try {
          // A null serverId throws here and is counted as keeping its copy.
          kp.goBackOn(os.serverId!!)
        } catch (e: Exception) {
          KeptOutcome(Kept.FAILED)
        }
        // Any outcome other than PLACED, failures included, counts as keeping its copy.
        if (outcome.state == Kept.PLACED) coming.add(os.name)
        else kept.add(os.name)
      }
    }
    moveNote = "Your Keyring is the older kind again on this device" +
      (if (coming.isNotEmpty()) " and on " + listWords(coming) else "") + "." +
      (if (kept.isNotEmpty()) " " + listWords(kept) + " could not be changed and keeps its copy." else "")
    activity.add("$deviceName took your Keyring back to the older kind")
  }


  // An unlock carrying its recovery key, which sets a new main password.
  fun recoverWithKey(recoveryKey: String, newMain: String) = io {
    // A DAMAGED warning means the file itself is unreadable. Any other failure is reported as a
    // wrong key.
    val (k, warn) = Keyring.openWithRecovery(connectorStore, recoveryKey, newMain, iterations)
    if (k == null) {
      setLockedError(
        if (warn == ConnectorProblem.DAMAGED) "This device's Keyring file can't be read."
        else "That recovery key doesn't open this Keyring."
      ); return@io
    }
    // The places file is read with the Keyring's places key and saved under the new
    // password. Failing here must not stop the recovery itself.
    try {
      val pk = k.placesKey()
      // Nothing is saved when the places file does not load with the key.
      if (placesBook.loadWithKey(pk)) placesBook.save(newMain, true, pk)
    } catch (e: Throwable) { }
    loginBook.save(newMain)
    peerBook.save(newMain)
    afterOpen(k, newMain)
    setNotice("Your Keyring is open again, with its new password.")
  }

  // What an unlock sets up once the Keyring is open: places, the backup time, sync and
  // the Keyring watch now, then the books and the rest in the background.
  private fun setUpDevices(k: Keyring, main: String) {
    loginBook.beginLoad()
    peerBook.beginLoad()
    var t0 = System.nanoTime()
    var d0 = Sealed.derivations.get()
    // The full places read runs only when the fast one reports it was not used.
    val usedFast = k.usePlacesFast(placesBook)
    if (!usedFast) k.usePlaces(placesBook)
    stepLog("unlock: places", t0, d0)
    k.onBackupSaved = { markBackup() }
    // A missing or unreadable file, or text that is not a number, gives 0.
    backupAt = runCatching { backupAtFile.readText().trim().toLong() }.getOrDefault(0L)
    startSync(k, main)
    watchKeyring(k)
    afterUnlock {
      // With a worker thread the peer book is read while the login book is read here.
      // Inline or on the given runner, both are read in turn.
      val tBooks = System.nanoTime(); val dBooks = Sealed.derivations.get()
      // The given runner wins over inline, matching afterUnlock.
      if (inline || background != null) {
        runCatching { peerBook.load(main) }
        runCatching { loginBook.load(main) }
      } else {
        val peerWorker = Thread({
          try {
            peerBook.load(main)
          } catch (e: Exception) {
            KeyLog.info("unlock: devices book could not be read")
          }
        }, "librevault-peers").apply { isDaemon = true }
        peerWorker.start()
        // The join sits in finally so the peer book is fully read before the steps below use it.
        try {
          runCatching { loginBook.load(main) }
        } finally {
          peerWorker.join()
        }
      }
      stepLog("unlock: logins and devices books read", tBooks, dBooks)
      // The vault connector backup from the login book, made once.
      val lg = loginBook.backup
      // Only the first login seen builds the backup; later unlocks keep it.
      if (backup == null && lg != null) {
        backup = SshConnectorBackup(sshFor(lg))
      }
      // A saved, non-empty backup name wins over the login's own name.
      val saved = if (lg != null) {
        runCatching { backupNameFile.readText().trim() }
          .getOrNull()?.takeIf { it.isNotEmpty() }
      } else null
      backupName = saved ?: lg?.name
      // With no saved name the time falls back to never read.
      backupNameAt = if (saved != null) mono() else Long.MIN_VALUE / 2
      k.backup = backup
      ownPublic = loginBook.deviceKey?.publicLine ?: ""
      refreshPeers()
      if (lg != null) {
        // Pending stays set while the push reports failure.
        backupPending = !k.pushBackup()
        stepLog("unlock: LibreBackup copy sent", tBooks, dBooks)
      }
      weeklyTick(force = true)
      // The id-only move runs last.
      moveSoon()
    }
  }

  // The sync host and its TCP server. A negative port leaves sync off. Steps away
  // quietly if the port is busy.
  private fun startSync(k: Keyring, main: String) {
    // A second unlock closes the old server before opening a new one on the same port.
    tcp?.close()
    tcp = null
    if (syncPort < 0) return
    // Both lambdas read keyring and mainPw at call time, so the host sees a later unlock or
    // password change.
    val host = SyncHost({ keyring }, peerBook, deviceName, { mainPw }).also { syncHost = it }
    val server = TcpSyncServer(host, null, syncPort)
    tcp = try {
      server.start()
      server
    } catch (e: IOException) {
      null
    }
    // Every Keyring change is synced out to the peers.
    k.onChange = { syncNow() }
  }

  // Chains keepSoon after whatever change handler the Keyring already has.
  private fun watchKeyring(k: Keyring) {
    // The handler in place now is kept and runs before keepSoon.
    val downstream = k.onChange
    k.onChange = {
      downstream?.invoke()
      keepSoon()
    }
  }

}
