package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnectorFile
import org.zalvotix.vault.core.ConnectorOpen
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptAnswer
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.OnePass

class VaultModel(
    private val iterations: Int,
    private val deviceName: String,
    /** Null when there is no link to the ZalvoTix app. */
    private val link: ZalvoTixLink?,
    /** Where moments are read from. */
    private val mono: () -> Long,
    private val connectorStore: FileConnectorStore,
) {

    /** A Keyring copy fetched from a server, not yet opened. */
    private var fetched: String? = null
    /** The server [fetched] came from. */
    private var fetchedFrom: VaultLinkServer? = null
    private var forgotReplaced = false
    private var mainPw: String? = null
    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()
    private val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()
    private val activity: SnapshotStateList<String> = mutableStateListOf()
    private val autoLock: AutoLock = AutoLock()
    /** What happened the last time a Keyring copy was given to each
     *  server, by server id. */
    private val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()

    var forgotLine: String? by mutableStateOf(null)
        private set

    /** When the owner of the forgotten Keyring's server was last asked to reset. */
    private var forgotAskedAt = 0L

    var fetchMessage: String? by mutableStateOf(null)

    var fetchRecovery: Boolean by mutableStateOf(false)

    var joinPrompt: JoinPrompt? by mutableStateOf(null)
        private set

    var joinError: String? by mutableStateOf(null)

    var joinWorking: Boolean by mutableStateOf(false)
        private set

    /** Link ids whose join prompt was put off. */
    private val joinLater = HashSet<String>()

    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    fun replaceKept(sid: String) {
        io {
            val keyring = keyring ?: return@io
            val mainPw = mainPw ?: return@io
            val link = link ?: return@io
            val outcome = try {
                KeyringKeeper(keyring, carrier(link), mainPw).replace(sid)
            } catch (e: Exception) {
                // Any exception is recorded as FAILED, with the time it happened.
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[sid] = KeptStatus(outcome.state, outcome.note, mono())
        }
    }

    /** The first linked server that keeps this user's Keyring, while none is open. */
    val keyringOffer: VaultLinkServer?
        get() {
            if (keyring != null) return null
            // The same test as keyringOffers, returning only the first match.
            return linkServers.firstOrNull { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
        }

    val fetchedName: String
        get() = fetchedFrom?.name ?: "your server"

    val fetchedIsMembers: Boolean
        get() {
            val from = fetchedFrom
            return from != null && membersOwn(from)
        }

    fun startNewInstead() {
        // Only a copy from a server that membersOwn accepts can be given up for a new Keyring.
        if (!fetchedIsMembers) return
        val serverId = fetchedFrom?.serverId
        if (serverId != null && !serverId.isBlank()) {
            // Remembered so that forgotFlow can later replace or reset the old copy on that
            // server.
            putSetting("forgot", serverId)
        }
        fetched = null
        fetchedFrom = null
        fetchRecovery = false
        fetchMessage = null
        lockedError = null
        start = Start.Form
        go(Screen.SetUpKeyring)
    }

    /** The server whose Keyring was given up for a new one, if any. */
    val forgotServer: String?
        get() {
            // Blank counts as none because the marker is cleared by writing an empty string.
            val s = setting("forgot")
            return if (s.isNullOrBlank()) null else s
        }

    private fun forgotFlow() {
        val forgotServer = forgotServer ?: run {
            forgotLine = null
            return
        }
        val keyring = keyring ?: return
        val mainPw = mainPw ?: return
        val link = link ?: return
        val server = linkServers.firstOrNull { it.serverId == forgotServer && membersOwn(it) }
        if (server == null) {
            forgotLine = null
            return
        }
        val list = entriesOf(keyring, server)
        // The old copy on that server is replaced at most once per run. The flag is cleared again
        // below unless the copy was placed, so a failed or refused replace is tried again on the
        // next call.
        if (keptStatus[forgotServer]?.state == Kept.DIFFERENT && !forgotReplaced && keepKeyring) {
            forgotReplaced = true
            val outcome = try {
                KeyringKeeper(keyring, carrier(link), mainPw).replace(forgotServer)
            } catch (e: Exception) {
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[forgotServer] = KeptStatus(outcome.state, outcome.note, mono())
            KeyLog.info("forgotten Keyring: the old copy kept on server $forgotServer gave way to this device's: ${outcome.state}")
            if (outcome.state != Kept.PLACED) forgotReplaced = false
        }
        // The flow is done once the first entry for that server opens. The marker is cleared only
        // when this device's copy is placed there, or when keeping the Keyring is off.
        if (list.isNotEmpty() && serverView(list.first().id)?.access is Access.Opened) {
            if (keptStatus[forgotServer]?.state == Kept.PLACED || !keepKeyring) {
                // An empty value stands for no forgotten server, and forgotServer reads blank as
                // null.
                putSetting("forgot", "")
                forgotLine = null
                KeyLog.info("forgotten Keyring: put right on server $forgotServer")
            }
            return
        }
        if (server.memberVault == "ready" && list.isEmpty()) {
            // Asks again only after 300000 units of mono() have passed since the last try, and
            // never once the server reports that a reset was already asked.
            if (!server.resetAsked && mono() - forgotAskedAt >= 300000L) {
                forgotAskedAt = mono()
                // Null once the owner was asked, else why it couldn't be done.
                var why: String? = "The ZalvoTix app didn't answer."
                try {
                    why = link.askReset(server.id)
                } catch (e: Exception) {
                }
                KeyLog.info("forgotten Keyring: the owner of server $forgotServer " +
                    (if (why == null) "was asked to reset the vault" else "could not be asked"))
                forgotLine = when {
                    why == null -> "Asked the owner of ${server.name} to reset your vault"
                    // "no-link" means the app can't ask at all, so the user is told to ask the
                    // owner. Any other reason is retried after the wait above.
                    why != "no-link" -> "Couldn't ask the owner of ${server.name} yet. Trying again by itself"
                    else -> "Ask the owner of ${server.name} to reset your vault"
                }
            } else if (server.resetAsked) {
                forgotLine = "Asked the owner of ${server.name} to reset your vault"
            }
        } else if (server.memberVault == "resetting") {
            forgotLine = "Your vault on ${server.name} is being reset"
        } else {
            forgotLine = null
        }
    }

    /**
     * Ask the servers that keep the Keyring in turn, until one returns a
     * copy that can be opened. When none does, the reason of the first is
     * shown.
     */
    fun getFromServer() {
        io {
            val offer = keyringOffer ?: return@io
            val link = link ?: return@io
            fetchMessage = null
            var firstReason: String? = null
            for (s in keyringOffers()) {
                // serverId is never null here because keyringOffers drops servers with a null or
                // blank id.
                val r = try { link.keyring(s.serverId!!, "get") } catch (e: Exception) { KeptAnswer(false, "Can't reach it now.") }
                val blob = r.text
                val reason = when {
                    !r.ok -> r.error ?: "It couldn't be fetched."
                    // The extra null check lets blob be used as non-null in the branches below.
                    !(r.kept && !blob.isNullOrBlank() && blob != null) -> "Nothing LibreVault can open is kept on ${s.name}."
                    // Text that matches the LVCONN header pattern but isn't accepted gets an
                    // update hint. Anything else is reported as not openable.
                    !ConnectorFile.looksLike(blob) ->
                        if (Regex("""^LVCONN\d+ """).containsMatchIn(blob.trim())) "Update LibreVault to open the Keyring kept on ${s.name}."
                        else "Nothing LibreVault can open is kept on ${s.name}."
                    else -> null
                }
                // The first openable copy wins, and the servers after it are not asked.
                if (reason == null) {
                    fetched = blob; fetchedFrom = s; lockedError = null
                    fetchRecovery = false; start = Start.ServerMain
                    // Logged only when the first offer failed and a later server supplied the
                    // copy.
                    if (s != offer) KeyLog.info("the Keyring was taken from server ${s.serverId}: ${offer.serverId} did not give it")
                    return@io
                }
                if (firstReason == null) firstReason = reason
            }
            fetchMessage = firstReason ?: "It couldn't be fetched."
        }
    }

    /** Linked servers that keep this user's Keyring, while none is open. */
    fun keyringOffers(): List<VaultLinkServer> {
        if (keyring != null) return emptyList()
        return linkServers.filter { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
    }

    fun keyringFromServer(main: String) {
        io {
            val blob = fetched ?: return@io
            // A successful open here is only a check. adopt opens the copy again and can still
            // return null.
            when (val r = ConnectorFile(iterations).open(blob, main)) {
                is ConnectorOpen.Failed ->
                    lockedError = if (r.why == ConnectorProblem.WRONG_MAIN) "That isn't the Keyring password." else "That copy can't be opened."
                is ConnectorOpen.Ok -> {
                    val (keyring) = Keyring.adopt(connectorStore, blob, main, iterations)
                    if (keyring == null) {
                        lockedError = "That copy can't be opened."
                    } else tookKeyring(keyring, main)
                }
            }
        }
    }

    /** Opened from a recovery key; the Keyring is then protected by [newMain]. */
    fun keyringFromServerWithRecovery(recoveryKey: String, newMain: String) {
        io {
            val blob = fetched ?: return@io
            when (ConnectorFile(iterations).openWithRecovery(blob, recoveryKey)) {
                is ConnectorOpen.Failed ->
                    lockedError = "That recovery key doesn't open this Keyring."
                is ConnectorOpen.Ok -> {
                    val (keyring) = Keyring.adoptWithRecovery(
                        connectorStore, blob, recoveryKey, newMain, iterations)
                    if (keyring == null) {
                        lockedError = "That recovery key doesn't open this Keyring."
                    } else {
                        tookKeyring(keyring, newMain)
                        // The password offer follows only when the recovery key parses as a
                        // OnePass code.
                        if (OnePass.code(recoveryKey) != null) offerPassword()
                    }
                }
            }
        }
    }

    /** Makes a Keyring taken from a server this phone's open Keyring. */
    private fun tookKeyring(k: Keyring, main: String) {
        // Captured before fetchedFrom is cleared below, for the activity line.
        val from = fetchedFrom
        // The password and keyring are set before setUpDevices, loadServers and keepSoon, which
        // run against them.
        lockedError = null; mainPw = main; keyring = k
        fetched = null; fetchedFrom = null; fetchRecovery = false; fetchMessage = null
        autoLock.touch()
        // Taking a Keyring from a server ends any forgotten-Keyring flow.
        if (forgotServer != null) putSetting("forgot", "")
        setUpDevices(k, main)
        learnFromLink(linkServers.toList())
        loadServers(k)
        start = Start.Form; screen = Screen.Home; offerRecoveryKey()
        if (from != null) activity.add("$deviceName took your Keyring from ${from.name}")
        keepSoon()
    }

    /** Offers to join a linked server whose opened vault entry still uses the placeholder e-mail. */
    private fun checkJoin() {
        val keyring = keyring
        // While a join is working, the current prompt is kept as it is.
        val prompt = if (keyring != null && !joinWorking) {
            linkServers.toList().firstNotNullOfOrNull { server ->
                if (server.joinEmail.isBlank() || joinLater.contains(server.id)) return@firstNotNullOfOrNull null
                val view = servers.firstOrNull { it.linkId == server.id }
                if (view != null && view.conn.email.equals("vault@librevault.invalid", ignoreCase = true)
                    && view.access is Access.Opened
                ) {
                    JoinPrompt(view.conn.id, view.name, server.joinEmail)
                } else null
            }
        } else {
            joinPrompt
        }
        if (keyring == null) {
            joinPrompt = null
            return
        }
        // A shown prompt is dropped only when no server qualifies and no join is working.
        if (prompt == null && joinPrompt != null && !joinWorking) {
            joinPrompt = null
        } else if (prompt != null) {
            // The prompt is swapped only for a different server, so the same server keeps its
            // existing prompt.
            if (joinPrompt?.serverId != prompt.serverId) {
                joinPrompt = prompt
            }
        }
    }

    fun joinNotNow() {
        val prompt = joinPrompt
        if (prompt != null) {
            val server = linkServers.firstOrNull { server ->
                servers.firstOrNull { it.conn.id == prompt.serverId }?.linkId == server.id
            }
            // checkJoin skips link ids in joinLater. The set lives only as long as this model.
            joinLater.add(server?.id ?: "")
        }
        joinPrompt = null
        joinError = null
        if (screen is Screen.JoinAccount) {
            go(Screen.Home)
        }
    }
}
