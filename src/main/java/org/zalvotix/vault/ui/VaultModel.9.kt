package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.BackupPairing
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceKeys
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeyMismatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncOutcome
import org.zalvotix.vault.core.SyncPeer
import org.zalvotix.vault.core.SyncProof
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.syncAll

class VaultModel(
    private val platform: VaultPlatform,
    private val link: ZalvoTixLink,
    private val http: Http,
    private val iterations: Int,
    private val sshFor: (BackupLogin) -> SshExec,
    private val pairHttp: (BackupLink) -> Http,
    /** The port this device listens on for sync; negative when none is set. */
    private val syncPort: Int,
    /** Reaches a peer device at a host and port. */
    private val transportFor: (host: String, port: Int) -> SyncTransport,
    /** The name other devices see on this device's requests. */
    private val deviceName: String,
    /** Reads a server's SSH host keys at a host and port. */
    private val scanHostKeys: (host: String, port: Int) -> List<String>,
    /** Where the connector's files live. */
    private val connectorStore: FileConnectorStore,
    private val loginBook: LoginBook,
    private val peerBook: PeerBook,
) {
    private var backup: ConnectorBackup? = null
    /**
     * First is the address as typed (host:port); second is the other device's name, updated once
     * it approves.
     */
    private var joinHost: Pair<String, String>? = null
    private var joinSealed: String? = null
    private var joinSecret: String? = null
    private var joining: SyncClient.Joining? = null
    /**
     * The Keyring password. Saves of the login and peer books are skipped while it is null, so
     * changes then stay in memory.
     */
    private var mainPw: String? = null
    private var pendingLogin: BackupLogin? = null
    private var syncHost: SyncHost? = null

    /** Join requests from other devices, waiting on this one to allow or deny. */
    val joinRequests: SnapshotStateList<JoinRequest> = mutableStateListOf()

    /** The devices this Keyring keeps in step, as shown on screen. */
    val peers: SnapshotStateList<PeerView> = mutableStateListOf()

    /**
     * A device this Keyring keeps in step, as shown on screen.
     *
     * @property state What the last sync left it at, in words.
     */
    class PeerView(val id: String, val name: String, val state: String)

    /** The last sync's outcome per peer id, kept between refreshes. */
    private val syncState = HashMap<String, String>()

    /** A message per server id for the device screen. */
    val deviceMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Whether this device has a working login per server id. */
    val deviceLogin: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    @Volatile
    private var keepDirty = false

    /**
     * Syncs the Keyring with every peer.
     *
     * Runs [syncAll] with transports built from each peer's address, then folds
     * the outcomes into the visible state.
     */
    fun syncNow() {
        // Nothing to sync while no Keyring is open.
        val k = keyring ?: return
        val client = SyncClient(peerBook, deviceName)
        val outcomes = syncAll(peerBook, client, k) { peer ->
            peer.address?.let { transportFor(it, peer.port) }
        }
        for ((id, outcome) in outcomes) {
            // Same and Merged both read "In step". syncState outlives refreshPeers, so a peer
            // keeps its last outcome until the next sync.
            syncState[id] = when (outcome) {
                SyncOutcome.Same, SyncOutcome.Merged -> "In step"
                SyncOutcome.NeedsMain -> "Needs the new Keyring password"
                SyncOutcome.Unreachable -> "Waiting"
                SyncOutcome.Refused -> "Not allowed"
            }
        }
        // Only a merge changes the Keyring contents, so Same leaves the server list alone.
        if (outcomes.values.any { it == SyncOutcome.Merged }) {
            loadServers(k)
            keepDirty = true
        }
        refreshPeers()
        // Pending is only reported while a backup is attached.
        backupPending = backup != null && k.backupPending
    }

    /** Re-reads the peer book and any waiting requests onto the screen. */
    fun refreshPeers() {
        // Both lists are rebuilt whole on every refresh rather than patched.
        peers.clear()
        peerBook.peers.forEach {
            peers.add(PeerView(it.id, it.name, syncState[it.id] ?: "Not checked yet"))
        }
        joinRequests.clear()
        // With no sync host running, the request list stays empty.
        syncHost?.waiting()?.let { joinRequests.addAll(it) }
    }

    /** Lets a waiting device in. */
    fun allow(r: JoinRequest) {
        syncHost?.approve(r.ticket)
        // Refreshing drops the answered request and shows the newly allowed device.
        refreshPeers()
        notice = "${r.name} can now keep the LibreVault Keyring in step."
    }

    fun deny(r: JoinRequest) {
        syncHost?.deny(r.ticket)
        refreshPeers()
    }

    /** Forgets a device's access. */
    fun removePeer(id: String) {
        peerBook.remove(id)
        // The removal reaches disk only when the Keyring password is known.
        mainPw?.let { peerBook.save(it) }
        refreshPeers()
    }

    /**
     * Pairs with the LibreBackup link in the form.
     *
     * Before a Keyring is open the login waits in [pendingLogin]; afterwards it
     * becomes this Keyring's backup.
     */
    fun addBackupServer() = io { pairBackup(formLink, formSource.takeIf { it.isNotBlank() }, deviceName) }

    private fun pairBackup(linkText: String, source: String?, device: String) {
        // Cleared first so an earlier error doesn't stay on screen.
        backupMessage = null
        val parsed = BackupPairing.parseLink(linkText)
        if (parsed == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."; return
        }
        val http = pairHttp(parsed)
        val (login, problem) = BackupPairing.redeem(http, parsed, device, source, platform.osName, keyLabel(device))
        if (login == null) {
            backupMessage = problem
            return
        }
        val k = keyring
        val main = mainPw
        // The login can only be saved and attached when both a Keyring and its password are
        // present.
        if (k != null && main != null) {
            // A Keyring is open: the new login becomes its backup.
            loginBook.backup = login
            loginBook.save(main)
            getReportedKeyFile().delete()
            // The model and the Keyring hold the same backup instance.
            backup = SshConnectorBackup(sshFor(login))
            k.backup = backup
            backupName = login.name
            k.onBackupSaved = { markBackup() }
            // pushBackup returning false leaves the backup pending; replacingBackup is cleared
            // only after a push that went through.
            backupPending = !k.pushBackup()
            backupMessage = null
            formLink = ""
            if (!backupPending) replacingBackup = false
        } else {
            // restoreMain later picks this login up.
            pendingLogin = login // no Keyring open yet: kept for later
        }
    }

    /** Removes the backup server. */
    fun removeBackupServer() = io { dropBackup() }

    /**
     * Pairs with the LibreBackup link in the form to restore a Keyring from it,
     * then asks for the Keyring password.
     */
    fun restorePair() = io {
        backupMessage = null
        val parsed = BackupPairing.parseLink(formLink)
        if (parsed == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."
            return@io
        }
        val http = pairHttp(parsed)
        val (login, problem) =
            BackupPairing.redeem(
                http,
                parsed,
                deviceName,
                formSource.takeIf { it.isNotBlank() },
                platform.osName,
                keyLabel(deviceName),
            )
        if (login == null) {
            backupMessage = problem
            return@io
        }
        pendingLogin = login
        start = Start.RestoreMain
    }

    /**
     * Restores the Keyring from LibreBackup with the Keyring password, then
     * offers the recovery key.
     */
    fun restoreMain(main: String) = io {
        // pendingLogin is cleared only after a successful restore, so a wrong password can be
        // retried with the same login.
        val login = pendingLogin ?: return@io
        val newBackup = SshConnectorBackup(sshFor(login))
        val (k, problem) = Keyring.restore(connectorStore, newBackup, main, iterations)
        if (k == null) {
            lockedError =
                if (problem == ConnectorProblem.WRONG_MAIN) {
                    "That isn't the Keyring password."
                } else {
                    "LibreBackup has no copy that can be opened."
                }
            return@io
        }
        lockedError = null
        backup = newBackup
        k.backup = newBackup
        loginBook.backup = login
        loginBook.save(main)
        pendingLogin = null
        mainPw = main
        // The Keyring is set before setUpDevices and loadServers, which work on it.
        keyring = k
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
        offerRecoveryKey()
    }

    /**
     * Asks the device already holding the Keyring to let this one in.
     *
     * The form's link field holds its address as host:port.
     */
    fun joinAsk() = io {
        joinMessage = null
        try {
            val address = formLink.trim()
            val host = address.substringBefore(':')
            val port = address.substringAfter(':', "").toIntOrNull() ?: 47190
            val transport = transportFor(host, port)
            val client = SyncClient(peerBook, deviceName)
            // This device's own sync port goes along with the request.
            val requesting = client.requestJoin(
                transport,
                formSource.takeIf { it.isNotBlank() },
                syncPort.takeIf { it >= 0 } ?: 47190,
            )
            if (requesting == null) {
                joinMessage = "That device didn't take the request. Try again."
                return@io
            }
            joining = requesting
            joinCode = SyncProof.spaced(requesting.code)
            start = Start.JoinWaiting
            joinHost = address to requesting.hostName
        } catch (_: IOException) {
            joinMessage = "Couldn't reach that device. Check its address and that LibreVPN is on."
        }
    }

    /** Asks the other device whether the join request was answered. */
    fun joinPoll() = io {
        val requesting = joining ?: return@io
        // Polling parses the same address text the request used, so it reaches the same device the
        // request went to.
        val (address, _) = joinHost ?: return@io
        try {
            val host = address.substringBefore(':')
            val port = address.substringAfter(':', "").toIntOrNull() ?: 47190
            when (val poll = SyncClient(peerBook, deviceName).poll(transportFor(host, port), requesting)) {
                is SyncClient.Poll.Approved -> {
                    joinSealed = poll.sealed
                    joinSecret = poll.secret
                    joinHost = address to poll.hostName
                    // The peer is added before the Keyring password is known.
                    peerBook.add(SyncPeer(poll.hostId, poll.hostName, poll.secret, host, port))
                    start = Start.JoinMain
                }
                SyncClient.Poll.Denied -> {
                    joinMessage = "The other device said no."
                    start = Start.JoinForm
                    joining = null
                }
                // No answer yet: nothing to do.
                SyncClient.Poll.Waiting -> Unit
            }
        } catch (_: IOException) {
            joinMessage = "Lost touch with the other device."
        }
    }

    /** Opens the received Keyring with the Keyring password. */
    fun joinMain(main: String) = io {
        val sealed = joinSealed ?: return@io
        // On failure joinSealed is kept, so another password can be tried without asking the other
        // device again.
        val (k, problem) = Keyring.adopt(connectorStore, sealed, main, iterations)
        if (k == null) {
            lockedError =
                if (problem == ConnectorProblem.WRONG_MAIN) {
                    "That isn't the Keyring password."
                } else {
                    "That copy can't be opened."
                }
            return@io
        }
        lockedError = null
        mainPw = main
        keyring = k
        // The peer book is saved only once the password opens the Keyring.
        peerBook.save(main)
        joinSealed = null
        joining = null
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
    }

    /** Builds the comment for a generated key from its fingerprint. */
    private fun keyLabel(device: String): (String) -> String = { fp -> KeyComment.make("librevault", null, device, fp) }

    /** This device's LibreVault login key — loaded, or made the first time asked. */
    private fun deviceKey(): DeviceKey {
        loginBook.deviceKey?.let { return it }
        val fresh = DeviceKeys.generateLabelled(keyLabel(deviceName))
        loginBook.deviceKey = fresh
        // Like every loginBook save, this needs the Keyring password. ownPublic is set only when a
        // new key is made.
        mainPw?.let { loginBook.save(it) }
        ownPublic = fresh.publicLine
        return fresh
    }

    fun prepareDevices(v: ServerView) {
        // Called for its side effect; the key is made and stored once, then reused.
        deviceKey() // makes sure this device's key exists
        // A server counts as connected once its id has a stored login.
        deviceLogin[v.conn.id] = v.conn.id in loginBook.servers
        if (deviceLogin[v.conn.id] == true) loadDevices(v)
    }

    /**
     * Checks that this device's key can log in to the server over SSH, and
     * saves that login when it can.
     */
    fun connectDevices(
        v: ServerView,
        user: String,
    ) = io {
        val key = deviceKey()
        // Only the server's first address is used.
        val host = hostOf(v.conn.addresses.first())
        // Any message from an earlier check is cleared before this one runs.
        deviceMessage.remove(v.conn.id)

        // A pinned login gives the host keys, port and user; otherwise the host
        // keys are read fresh. A blank user falls back to the pinned one, then root.
        val pinned = pinnedFor(v)
        // Without a pin the host keys are read on port 22, and the login below also uses 22.
        val keys = pinned?.hostKeys ?: scanHostKeys(host, 22)
        if (keys.isEmpty()) {
            deviceMessage[v.conn.id] = "Couldn't reach ${v.name} over SSH."; return@io
        }
        val login =
            BackupLogin(
                v.name,
                host,
                pinned?.port ?: 22,
                (if (pinned != null && user.isBlank()) pinned.user else user).ifBlank { "root" },
                keys,
                key.privatePem,
                key.publicLine,
                "dev",
            )
        try {
            // Running "true" does nothing on the server; it only proves the key can log in. A
            // host-key mismatch gets its own message, and any other IOException is taken to mean
            // the key isn't authorized yet.
            sshFor(login).run("true")
        } catch (_: HostKeyMismatch) {
            // Nothing is saved when the host key doesn't match.
            deviceMessage[v.conn.id] =
                "The SSH host key of ${v.name} is not the one " +
                    (if (pinned != null) "the ZalvoTix app pinned" else "that was pinned") +
                    ", so nothing was connected. Check that this is the right server."
            return@io
        } catch (_: IOException) {
            deviceMessage[v.conn.id] =
                "This device's key isn't allowed on ${v.name} yet. " +
                "Add the line above to the server's authorized keys, then check again."
            return@io
        }

        // The login is stored only after the test command succeeded. It is written to disk only
        // while the Keyring password is known.
        loginBook.servers[v.conn.id] = login
        mainPw?.let { loginBook.save(it) }
        deviceLogin[v.conn.id] = true
        loadDevices(v)
    }

}
