package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ChangeAll
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.TcpSyncServer

class VaultModel {
    private val iterations: Int
    private val link: ZalvoTixLink?
    private val connectorStore: FileConnectorStore
    val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    private val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()
    private val loginBook: LoginBook
    private val placesBook: PlacesBook
    private val peerBook: PeerBook
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    private val gate: ControlGate
    private val cliGrants: CliGrants
    private val accessOf = HashMap<String, ServerAccess>()
    private val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()
    private var mainPw: String? = null
    private var pendingServer: ServerView? = null
    private var tcp: TcpSyncServer? = null

    /** The sign-in choice. Null until chosen. */
    private var pendingPassword: String? = null
    private var listedFor: Keyring? = null

    private var linkPick: VaultLinkServer? = null
    private var autoPicked = false

    @Volatile
    private var keepDirty = false

    private var fetched: String? = null
    private var fetchedFrom: VaultLinkServer? = null
    private var recoveryCommit: (() -> Unit)? = null
    private var recoveryOffered = false
    var triedAddresses: List<String> by mutableStateOf(emptyList())

    /** Pick this link server and connect to it. */
    fun useLinkServer(s: VaultLinkServer) {
        pickLinkServer(s)
        connect()
    }

    /**
     * Moves the add form on by itself, at most once: to getting the Keyring
     * from a server when one is offered, or else to the only ready link server.
     */
    private fun autoPick() {
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form
                && (screen is Screen.AddServer || screen == Screen.Home) && keyringOffer != null) {
            // The flag is set before the call, so a call that comes back here cannot pick a second
            // time.
            autoPicked = true
            getFromServer()
            // From Home this also opens the add form, with false.
            if (screen !is Screen.AddServer) go(Screen.AddServer(false))
            return
        }
        // singleOrNull gives null both when no link server is ready and when more than one is, so
        // this step only runs with exactly one.
        val only = linkReady.singleOrNull() ?: return
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form
                && screen is Screen.AddServer && keyringOffer == null) {
            autoPicked = true
            useLinkServer(only)
        }
    }

    /**
     * Remember the picked link server and fill the form with its name and
     * vault address, or its plain address over http when it has none.
     */
    fun pickLinkServer(s: VaultLinkServer) {
        linkPick = s
        formName = s.name
        formAddress = vaultAddress(s) ?: "http://${s.address}"
    }

    /**
     * The pinned login for a server, by its connector id: the stored one, or
     * one taken from the link server it matches. Null when there is none or
     * the link server has no host keys.
     */
    private fun pinnedFor(v: ServerView): LoginBook.Pinned? {
        // A stored pin always wins over anything the link server now reports.
        loginBook.pinned[v.conn.id]?.let { return it }
        // Not pinned yet. Prefill from the link if it is still here, matched by
        // the host, the name or the vault address.
        val address = hostOf(v.conn.addresses.first())
        // When the link lookup throws, it is treated the same as no match, and nothing is pinned.
        // Only the first address of the connector is compared.
        val fromLink = (try { link?.servers() } catch (e: Exception) { null })
                ?.firstOrNull { s ->
                    s.address == address || s.name == v.conn.name
                            || vaultAddress(s) == v.conn.addresses.first()
                } ?: return null
        // Without host keys there is nothing to pin.
        val keys = HostKeys.normalise(fromLink.hostKeys)
        if (keys.isEmpty()) return null
        val pinned = LoginBook.Pinned(fromLink.port, fromLink.user, keys)
        // The pin taken from the link is cached. It is written to disk only while the main
        // password is known.
        loginBook.pinned[v.conn.id] = pinned
        mainPw?.let { loginBook.save(it) }
        return pinned
    }

    fun connect() {
        io {
            start = Start.Connecting
            // The email only counts for a member vault picked from the link at the typed address.
            val picked = linkPick?.takeIf { isMemberVault(it) && vaultAddress(it) == normalise(formAddress) }
            val email = picked?.let { emailFor(it) } ?: "vault@librevault.invalid"
            // Each candidate address is probed; the first that answers is kept,
            // else the first one tried.
            var pending: ServerView? = null
            var probed = Probe.UNREACHABLE
            val tried = ArrayList<String>()
            val links = linkServers.toList()
            val vaultCerts = links.mapNotNull { ls ->
                vaultAddress(ls)?.let { it to ls.vaultCertSha256 }
            }
            for (candidate in addressCandidates(formAddress, vaultCerts)) {
                tried += candidate
                // The link server at this address, if any, for its vault certificate.
                val pin = links.firstOrNull { vaultAddress(it) == candidate }
                val cfg = ServerConfig(
                        // A random id, not one made from the name or address.
                        id = "s-" + UUID.randomUUID().toString().take(8), name = formName.ifBlank { hostOf(formAddress) },
                        address = candidate, email = email, vaultCertSha256 = pin?.vaultCertSha256.orEmpty())
                // This is the same certificate hash given to cfg, so the probe and the later open
                // check the same certificate.
                val trust = pin?.vaultCertSha256.orEmpty()
                val v = ServerView(ConnServer(cfg.id, cfg.name, listOf(cfg.address),
                        cfg.email, vaultCertSha256 = trust), vaultFor(cfg))
                val result = v.vault.probe()
                if (pending == null || result != Probe.UNREACHABLE) {
                    pending = v
                    probed = result
                }
                // Candidates after the first one that answers are never probed.
                if (result != Probe.UNREACHABLE) break
            }
            triedAddresses = tried
            val v = pending ?: return@io
            pendingServer = v
            // This clears a create flag left by an earlier connect, so mainPassword cannot make a
            // vault for the wrong server.
            pendingCreate = false
            when (probed) {
                Probe.FOUND -> {
                    typeVaultPassword = false
                    start = Start.Found
                }
                Probe.NO_VAULT -> {
                    // Nothing to open. Without a Keyring the main password is
                    // asked for first; with one the vault is made at once with
                    // a strong random password.
                    if (keyring == null) {
                        pendingCreate = true
                        start = Start.MainPassword
                    } else {
                        start = Start.Creating
                        // The Keyring exists already, so once the create succeeds,
                        // useServerPassword goes straight to finishAdd.
                        useServerPassword(Passwords.strong(), true)
                    }
                }
                Probe.UNREACHABLE -> start = Start.Unreachable
            }
        }
    }

    fun serverPassword(password: String, create: Boolean) {
        io { useServerPassword(password, create) }
    }

    private fun useServerPassword(password: String, create: Boolean) {
        val v = pendingServer ?: return
        // This is cleared before the attempt. A failed create then leaves mainPassword nothing to
        // act on.
        pendingCreate = false
        when (val r = if (create) createInvited(v, password, linkPick?.id) else v.vault.open(password)) {
            is Open.Online, is Open.Offline -> {
                // The vault password is held here until the Keyring exists, and mainPassword
                // passes it to finishAdd.
                pendingPassword = password
                if (keyring == null) start = Start.MainPassword else finishAdd(v, password)
            }
            Open.WrongPassword -> lockedError = "That isn't the vault password."
            is Open.WrongOnCopy -> lockedError =
                    "The copy on ${r.name} can be a few minutes behind, so it may still want the previous password."
            Open.NotInvited -> start = Start.NotInvited
            Open.Unreachable -> start = Start.Unreachable
            is Open.Refused -> lockedError = r.message
            is Open.NeedsCode, Open.WrongCode -> lockedError =
                    "This account asks for a two-step code. Add the server, then type the code on its page."
        }
    }

    /**
     * Create the Keyring with this main password, then finish adding the
     * pending server, or make its vault when it has none yet.
     */
    fun mainPassword(main: String) {
        io {
            val v = pendingServer ?: return@io
            // Return when neither an opened vault password nor a pending create is waiting for
            // this Keyring.
            if (pendingPassword == null && !pendingCreate) return@io
            val k = Keyring.create(connectorStore, main, iterations)
            // mainPw is set before keyring, so the books saved during setup already have the
            // password.
            mainPw = main
            keyring = k
            setUpDevices(k, main)
            val vaultPw = pendingPassword
            if (vaultPw != null) {
                finishAdd(v, vaultPw)
            } else {
                // No vault on the server yet: make one with a strong random password.
                start = Start.Creating
                // keyring is now set, so a successful create finishes the add at once and does not
                // ask for the main password again.
                useServerPassword(Passwords.strong(), create = true)
            }
        }
    }

    /** Add the server to the Keyring, open it and go back to the home screen. */
    private fun finishAdd(v: ServerView, password: String) {
        // The picked link server's id, and its server id when it has one, are
        // kept on the new entry.
        val cfg = ConnServer(
            v.conn.id, v.conn.name, v.conn.addresses, v.conn.email, password,
            linkId = linkPick?.id, serverId = linkPick?.takeIf { !it.serverId.isNullOrBlank() }?.serverId)
        // Both callers reach this only with a Keyring set.
        val k = keyring!!
        k.put(cfg)
        val view = ServerView(cfg, v.vault)
        servers.add(view)
        saveOrder()
        apply(view, Access.Opened(false, null))
        moveWaitingKeys(view)
        linkPick?.let { ls ->
            val pinned = HostKeys.normalise(ls.hostKeys)
            if (pinned.isNotEmpty()) {
                // Link host keys replace any pin already stored for this id. A link server without
                // host keys pins nothing.
                loginBook.pinned[cfg.id] = LoginBook.Pinned(ls.port, ls.user, pinned)
                mainPw?.let { loginBook.save(it) }
            }
        }
        // The pick and the pending server are cleared so the next add cannot reuse them.
        linkPick = null
        pendingServer = null; pendingPassword = null; lockedError = null
        start = Start.Form; formName = ""; formAddress = ""
        // The next add starts on the name and address, like the first.
        screen = Screen.Home
    }

    /** Lock: drop the Keyring and everything opened with it, then show the locked screen. */
    fun lock() {
        // Machine keys belong to this keyring.
        machines.lock()
        cliGrants.clear()
        recoveryAuto = false
        recoveryCommit = null
        recoveryOffered = false

        // Clear search state before the Keyring goes.
        searchOpen = false; searchQuery = ""
        gate.clear()
        // A control request still waiting is refused.
        controlAsk?.answer?.complete(false)
        controlAsk = null

        // The listener is detached before the Keyring is dropped, so a late change cannot reach
        // this model.
        keyring?.onChange = null
        tcp?.close(); tcp = null
        keyring = null; mainPw = null; keptStatus.clear(); keepWeak = false; keepDirty = true
        fetched = null
        fetchedFrom = null
        recoveryKey = null
        servers.clear(); accessOf.clear(); listedFor = null
        screen = Screen.Locked
    }

    /** Change the Keyring password; the books are saved under it and the PIN is dropped. */
    fun changeMain(new: String) {
        io { keyring?.changeMain(new)
            mainPw = new
            loginBook.save(new)
            peerBook.save(new)
            placesBook.save(new, true)
            val hadPin = pinOn
            // The notice below tells the user to set a PIN again only when one was on.
            dropPin(); dropPassSeal()
            notice = if (hadPin) "Keyring password changed. Set your PIN again in Settings." else
                "Keyring password changed."
            screen = Screen.Settings
        }
    }

    fun changeServerPassword(v: ServerView, new: String) {
        io {
            val k = keyring ?: return@io
            // Only this one server is changed. Its vault is built from its resolved config.
            val state = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) }).changeOne(v.conn.id, new)
            v.note = when (state) {
                ChangeState.CHANGED -> "Changed. The LibreVault Keyring has the new one."
                ChangeState.WAITING -> "Waiting: it is changed when the server answers."
                else -> "Not changed. The old password stays."
            }
            reloadConn(v); refresh(v); screen = Screen.Server(v.conn.id)
        }
    }

    /** Change every placed server's password: a strong random one each, or the one given in [own]. */
    fun changeAll(strong: Boolean, own: Map<String, String>) {
        io {
            val k = keyring ?: return@io
            changeView = ChangeView.RUNNING
            changeStates.clear()
            // Only placed, non-separate servers with a stored password are marked pending before
            // the run.
            for (s in k.servers) if (!s.unplaced && !s.separate && s.password != null) changeStates[s.id] = ChangeState.PENDING
            changeLine = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) },
                onState = { id, st -> changeStates[id] = st }
            ).run { sv -> if (strong) Passwords.strong() else own[sv.id].orEmpty() }.line
            changeView = ChangeView.DONE
            // The views are reloaded so they show the passwords the run stored.
            loadServers(k)
        }
    }

    /** Try each waiting password once. */
    fun resumeWaiting() {
        io {
            val k = keyring ?: return@io
            val all = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) }) { id, st ->
                changeStates[id] = st
            }
            // Each placed server with a next password is resumed once. Unplaced ones are skipped.
            for (s in k.servers.filter { it.next != null && !it.unplaced }) all.resume(s.id)
        }
    }
}
