package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AccountSwitch
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.SshConnectorBackup

class VaultModel(
    private val accountIterations: Int,
    private val deviceName: String,
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val loginBook: LoginBook,
) {

    private var backup: ConnectorBackup? = null
    private var mainPw: String? = null
    private var backupNameAt = 0L
    private val linkFound = mutableStateMapOf<String, Found>()
    private var backupCheckAt = 0L
    private val activity = mutableStateListOf<String>()
    private val accessOf = HashMap<String, ServerAccess>()
    private val joinNoticeState = mutableStateOf<String?>(null)
    var joinNotice: String?
        get() = joinNoticeState.value
        set(value) { joinNoticeState.value = value }

    /** Problems met while setting up vaults automatically, by linked server id. */
    val autoProblem = mutableStateMapOf<String, String>()
    private val autoSetUpTries = HashMap<String, Int>()
    private val justMade = HashSet<String>()
    private val autoSetUpAt = HashMap<String, Long>()
    val closedStrips = mutableStateListOf<String>()

    /**
     * Moves the prompted server's items into the account [email] signs in to.
     * If the new sign-in does not open, the server's entry goes back to the
     * account it was in before.
     */
    fun joinSubmit(email: String, password: String) {
        io {
            val prompt = joinPrompt ?: return@io
            val keyring = keyring ?: return@io
            val v = serverView(prompt.serverId) ?: return@io
            joinError = null
            joinWorking = true
            try {
                // Kept from before the move so the entry can be put back unchanged if the new
                // account does not open.
                val wasServer = v.conn
                val result = AccountSwitch.moveServerItems(v.vault, email, password)
                when (result) {
                    AccountSwitch.Result.WrongPassword ->
                        joinError = "That is not the master password for ${email.trim()}. " +
                            "Nothing was changed. Your server keys are safe in the account " +
                            "LibreVault uses now."
                    is AccountSwitch.Result.Failed ->
                        joinError = "${result.why.trimEnd('.')}. " +
                            "Nothing was changed. Your server keys are safe in the account " +
                            "LibreVault uses now, so you can try again."
                    is AccountSwitch.Result.Moved -> {
                        // The copy drops the token and the unlocked flag, so the moved entry must
                        // sign in afresh with the new email and password instead of reusing the
                        // old session.
                        val movedTo = wasServer.copy(email = email.trim(), password = password,
                            token = null, unlocked = false)
                        v.vault.forgetCopy()
                        keyring.put(movedTo)
                        // The cached access belongs to the old account; removing it makes
                        // accessFor build one for the reloaded view.
                        accessOf.remove(wasServer.id)
                        reloadConn(v, vaultFor(movedTo.config()))
                        val again = serverView(wasServer.id)
                        val opened = again?.let { accessFor(it).openFromConnector() }
                        // Only Opened or Fixed count as success. A view that vanished after the
                        // reload also rolls back.
                        if (again == null || (opened !is Access.Opened && opened !is Access.Fixed)) {
                            // The new account did not open, so point the entry
                            // back at the account it was in before.
                            keyring.put(wasServer)
                            // Dropped again because the cached access was just built for the new
                            // account.
                            accessOf.remove(wasServer.id)
                            reloadConn(again ?: v, vaultFor(wasServer.config()))
                            serverView(wasServer.id)?.let { apply(it, accessFor(it).openFromConnector()) }
                            joinError = "The new sign-in did not open, so LibreVault" +
                                " went back to the old account. Nothing was lost. " +
                                "You can try again."
                        } else {
                            apply(again, opened)
                            joinPrompt = null
                            joinNotice = "Everything is in your own account now."
                            activity.add("Moved ${again.name}'s keys into ${movedTo.email}")
                            go(Screen.Server(wasServer.id))
                        }
                    }
                }
            } catch (e: Exception) {
                joinError = "It could not be finished (${e.message ?: "an error"}). " +
                    "Nothing was changed. You can try again."
            } finally {
                // Runs on every outcome, including a thrown exception, so the form never stays
                // busy.
                joinWorking = false
            }
        }
    }

    /** Put a refusal in plain words. */
    private fun refusalWords(why: String): String =
        if (why.contains("hasn't given ZalvoTix this server's key"))
            "The ZalvoTix app hasn't signed in to it yet. LibreVault keeps trying by itself."
        else why

    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    /**
     * Servers kept in my own keyring whose keyring check has not come back
     * yet, for up to three minutes after each was first seen.
     */
    fun checkingServers(): List<VaultLinkServer> {
        val t = mono()
        return linkServers.filter {
            // A server with no first-seen time gives t - t = 0, so it counts as checking. 180000
            // ms is three minutes.
            keepsMine(it) && !it.keyringChecked && !it.keyringKept &&
                t - (firstSeenAt[it.id] ?: t) < 180000L
        }
    }

    /** Which start screen to show. */
    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }

    fun startState(): StartState = when {
        // Checking is tested first, so the offer and set-up screens wait until every check returns
        // or times out.
        checkingServers().isNotEmpty() -> StartState.CHECKING
        keyringOffer != null -> StartState.OFFER
        linkServers.any { keepsMine(it) } -> StartState.SET_UP
        else -> StartState.JOIN_FIRST
    }

    /** Opens the ZalvoTix app, if it is linked. */
    fun openZalvoTix() {
        // Any failure to open the app is ignored.
        try {
            link?.openApp()
        } catch (_: Exception) {
        }
    }

    private var autoBackupAt = 0L

    /** Whether ZalvoTix allows automatic vault set-up. On when there is no link. */
    val autoVaults: Boolean get() = link?.autoVaults != false

    private var autoBackupTries = 0

    /** When each linked server was first seen. */
    private val firstSeenAt = HashMap<String, Long>()
    private fun autoSetUp() {
        val k = keyring ?: return
        if (!autoVaults) return
        val t = mono()
        // Stop tracking made vaults whose server is gone or now names a member vault.
        justMade.removeAll {
            // A missing server gives null, which is not "none", so its id is removed as well. An
            // id stays only while its server still names "none".
            linkServers.firstOrNull { x -> x.id == it }?.memberVault != "none"
        }
        // Besides the ready servers, member vaults that can be made but are not ready yet.
        val ready = linkReady
        // Servers already in ready are left out so none is handled twice in ready + fresh.
        val fresh = linkServers.filter {
            isMemberVault(it) && it.vaultEmail.isNotBlank()
                && vaultAddress(it) != null && it !in ready && it.id !in justMade
        }
        for (s in ready + fresh) {
            // Only servers where no vault was found get one made.
            if (linkFound[s.id] != Found.NONE) continue
            val tries = autoSetUpTries[s.id] ?: 0
            // A problem not caused by refusals waits for the owner to retry.
            if (s.id in autoProblem && tries == 0) continue
            // Back off after refusals.
            if (tries > 0 && t - (autoSetUpAt[s.id] ?: 0L) < autoSetUpWait(tries)) continue
            val address = vaultAddress(s) ?: continue
            if (!mayMake(k, s)) continue
            if (isMemberVault(s) && s.vaultEmail.isBlank()) continue
            // A member vault replaces its existing entry and keeps its id.
            val replacing = if (isMemberVault(s)) entriesOf(k, s).firstOrNull() else null
            // A new id is "s-" plus the first eight characters of a random UUID, for example
            // "s-1a2b3c4d".
            val config = ServerConfig(replacing?.id ?: ("s-" + UUID.randomUUID().toString().take(8)),
                keptTitle(s), address, emailFor(s), certSha256 = s.vaultCertSha256)
            val conn = ConnServer(config.id, config.name, listOf(config.address), config.email,
                certSha256 = config.certSha256)
            val v = ServerView(conn, vaultFor(config))
            // The local copy of the replaced vault is forgotten before the new one is made under
            // the same id.
            if (replacing != null) v.vault.forgetCopy()
            val master = Passwords.strong()
            // Set once ZalvoTix has taken the sign-up.
            var carried = false
            val open = if (s.vaultCertSha256.isNotBlank()) {
                // The certificate is known, so the vault is made directly.
                v.vault.create(master, accountIterations)
            } else {
                // Otherwise the sign-up goes through ZalvoTix.
                createInvited(v, master, s.id) { carried = true }
            }
            val resetNote = if (replacing != null) " (the owner reset the old one)" else ""
            if (isMemberVault(s) && carried && open !is Open.Online && open !is Open.Offline) {
                // ZalvoTix took the sign-up and the server is making the
                // vault, so it is recorded without having opened yet.
                KeyLog.info("auto set-up started a vault for server ${s.serverId ?: s.id}" +
                    ": the server is making it" + resetNote)
                addMade(v, master, s, replacing, false)
                autoSetUpTries.remove(s.id)
                autoProblem.remove(s.id)
                continue
            }
            if (open is Open.Online || open is Open.Offline) {
                KeyLog.info("auto set-up made a vault for server ${s.serverId ?: s.id}" + resetNote)
                addMade(v, master, s, replacing)
                autoSetUpTries.remove(s.id)
                autoProblem.remove(s.id)
                continue
            }
            if (open == Open.NotInvited) {
                if (s.vaultCertSha256.isBlank())
                autoProblem[s.id] = "It wasn't let in. Tap to try again."
                continue
            }
            // Tries are not counted here, so the next pass tries again. Only member vaults show a
            // problem.
            if (open == Open.Unreachable) {
                if (isMemberVault(s)) autoProblem[s.id] =
                    "Your vault was started but couldn't be opened yet. Tap to try again."
                continue
            }
            // A refusal counts toward the retries; after three it is shown.
            if (open is Open.Refused) {
                // With tries at 2, n becomes 3 and the refusal is shown. Later refusals keep
                // replacing the message.
                val n = tries + 1
                autoSetUpTries[s.id] = n
                autoSetUpAt[s.id] = t
                if (n >= 3) autoProblem[s.id] = refusalWords(open.message)
                continue
            }
            // Any other result leaves tries at 0, so the problem check above holds it until the
            // owner retries.
            autoProblem[s.id] = "It couldn't be made. Tap to try again."
        }
    }

    /**
     * Makes the vault with the sign-up handed to ZalvoTix when it is linked,
     * and with a plain [ServerVault.create] when it is not or answers "no-link".
     * [onCarried] runs once ZalvoTix has taken the sign-up.
     */
    private fun createInvited(v: ServerView, master: String, linkId: String?, onCarried: () -> Unit = {}): Open {
        val l = link
        if (linkId != null && l != null) {
            var why: String? = null
            val open = v.vault.createVia(master, accountIterations) { credentials ->
                // null means ZalvoTix took the sign-up; otherwise the reason it did not.
                val refused = try {
                    l.register(linkId, credentials)
                } catch (e: Exception) {
                    // A thrown error becomes the refusal reason, so it is treated like a no from
                    // ZalvoTix.
                    e.message ?: "The ZalvoTix app didn't answer."
                }
                why = refused
                if (refused == null) onCarried()
                refused
            }
            // Only the "no-link" answer falls back to a plain create. If the callback never ran,
            // why stays null and the result of createVia is kept.
            if (why != "no-link") return open
        }
        return v.vault.create(master, accountIterations)
    }

    /**
     * Why the automatic backup could not be set up, when it could not.
     * An observable state, as it is read during composition.
     */
    private val autoBackupProblemState = mutableStateOf<String?>(null)
    var autoBackupProblem: String?
        get() = autoBackupProblemState.value
        set(v) { autoBackupProblemState.value = v }

    private fun autoBackup() {
        if (keyring == null) return
        val l = link ?: return
        val t = mono()
        refreshBackupName(l)
        reportBackupKey(l)
        // An existing backup is only replaced once its server refused it.
        if (backupName != null || loginBook.backup != null) {
            if (backupRefused()) {
                // The same backoff applies before dropping a refused backup, so a refusal does not
                // cause a new pairing on every pass.
                if (autoBackupTries > 0 && t - autoBackupAt < autoCopyWait(autoBackupTries)) return
                dropBackup()
            } else return
        }
        // Wait longer between tries the more have failed.
        if (autoBackupTries > 0 && t - autoBackupAt < autoCopyWait(autoBackupTries)) return
        // Counted before asking for an offer, so failed offers back off too. Nothing here resets
        // the count.
        autoBackupTries++
        autoBackupAt = t
        val offer = try {
            l.backupOffer()
        } catch (e: Exception) {
            BackupOffer(null, e.message ?: "The ZalvoTix app didn't answer.")
        }
        val autoLink = offer.link
        if (autoLink == null) {
            // Without a link the name holds the reason; "no-link" is not shown.
            if (offer.name != "no-link") autoBackupProblem = offer.name
            return
        }
        // What ZalvoTix says wins; the form's source is the fallback.
        val address = offer.source?.takeIf { it.isNotBlank() } ?: formSource.takeIf { it.isNotBlank() }
        val displayName = offer.deviceName?.takeIf { it.isNotBlank() } ?: deviceName
        pairBackup(autoLink, address, displayName)
        // Read again after pairing, which may take a while, instead of reusing t.
        backupNameAt = mono()
        learnBackupName(offer.name)
        // The name exists now, so the report can carry it.
        reportBackupKey(l)
    }

    private val linkServers = mutableStateListOf<VaultLinkServer>()
    fun retryBackup() {
        io {
            val k = keyring ?: return@io
            backupPending = !k.pushBackup()
        }
    }

    /**
     * Whether the SSH backup's server has refused it. While a push is
     * pending, it is retried at most every five minutes.
     */
    private fun backupRefused(): Boolean {
        val ssh = backup as? SshConnectorBackup ?: return false
        // Only while the server has not refused and a push is pending. 300000 ms is five minutes.
        // pushBackup returning true clears the pending flag.
        if (!ssh.refused && backupPending && mono() - backupCheckAt >= 300000L) {
            backupCheckAt = mono()
            keyring?.let { backupPending = !it.pushBackup() }
        }
        return ssh.refused
    }

    /** Forgets the backup everywhere it is kept, including its files. */
    private fun dropBackup() {
        loginBook.backup = null
        // The login book is saved only when the main password is known. Otherwise the cleared
        // backup is not saved here.
        mainPw?.let { loginBook.save(it) }
        backup = null
        keyring?.backup = null
        backupName = null
        backupPending = false
        backupAt = 0L
        replacingBackup = false
        backupMessage = null
        // All state is cleared before the files. A failed delete is ignored and does not undo
        // that.
        runCatching {
            backupAtFile.delete()
            backupNameFile.delete()
            reportedKeyFile.delete()
        }
    }
}
