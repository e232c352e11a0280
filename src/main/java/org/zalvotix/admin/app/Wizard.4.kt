package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.Minisign
import kotlin.math.min

/**
 * The provisioning wizard.
 *
 * It drives the hoster's panel and `ssh` through the platform's terminal,
 * and checks the remote root script with [Minisign] before running it.
 */
class Wizard(
    val p: Platform,
    /** Owns the terminal tabs, the ssh runner and the installer. */
    internal val c: Controller,
) {
    // Ids of the terminal tabs this wizard opened.
    private val tabIds: SnapshotStateList<String> = mutableStateListOf()

    // Budget for waiting on reboots, in milliseconds.
    private var waitMs = 0L

    // The rescue login the provider named, if it named one.
    private var rescueSupplied: RescueLogin? = null

    /** Where the rescue system answered, once it did. */
    internal var rescueAt: SshTo.Address? = null

    /** Lets a driven run's output handler reach the session it belongs to. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }

    // ── Hand a step's interactive part to the terminal ────────────────────────

    /**
     * Opens a terminal tab running [call] and hands each piece of output to
     * [tap], together with the session once it is open. Returns the exit
     * code, or null if the session could not be opened.
     */
    suspend fun runDriven(
        sv: Server,
        title: String,
        call: SshCall,
        tap: (String, TerminalSessionRef) -> Unit,
    ): Int? {
        val deferred = CompletableDeferred<Int>()
        val ref = TerminalSessionRef()
        val tab = TermTab(newId(), sv.id, title)
        // The exit handler both marks the tab ended and releases the await below, so a tab is only
        // ever left open while its process runs.
        val session = c.ssh.openDriven(title, call, { out -> tap(out, ref) }) { code ->
            tab.ended = true
            deferred.complete(code)
        } ?: return null
        tab.session = session
        c.terminalTabs.add(tab)
        tabIds.add(tab.id)
        // Output that arrives before this line reaches the handler with a null session, so the
        // empty call below gives it one chance to see the session.
        ref.session = session
        tap("", ref)
        return deferred.await()
    }

    /** Switches the server to its rescue system and waits for its ssh port.
     *  Returns the address, or why not. */
    internal suspend fun rescueOn(sv: Server, ip: String, k: KeyChoice): Pair<SshTo.Address?, String?> {
        val api = host
        // A new rescue system has new host keys: drop the old record.
        p.local.delete(knownRescue)
        try {
            withContext(p.io) { switchToRescue(api, k) }
        } catch (e: Exception) {
            // The provider's own message is shown only when it is non-blank and the provider is
            // one that paysOnTheirSite.
            val why = e.message?.takeUnless { it.isBlank() || !api.paysOnTheirSite }
            return null to "${api.name} would not switch the server to its rescue system" +
                (if (why != null) ": $why" else "") + "."
        }
        // A provider may name its own rescue login; otherwise it is root on port 22.
        val rid = remoteId!!
        val supplied = api.rescueLogin(rid)
        rescueSupplied = supplied
        val pinned = SshTo.Address(ip, 22, "root", knownRescue)
        val address = if (supplied != null)
            SshTo.Address(supplied.ip, supplied.port, supplied.user, knownRescue)
        else pinned
        // The server is marked as expected offline before waiting, while its old system goes down.
        c.expectOffline(sv.id)
        val (waitHost, waitHostPort) =
            if (supplied != null) supplied.ip to supplied.port else ip to 22
        // On the same address, first wait for the old system to go down.
        if (waitHost == ip && waitHostPort == 22)
            waitPort(ip, 22, open = false, min(120_000L, waitMs))
        if (!waitPort(waitHost, waitHostPort, open = true))
            return null to "The rescue system did not come up in time. " +
                "Look at the server in the ${api.name} panel."
        rescueAt = address
        return address to null
    }

    /**
     * Appends [k]'s line to the login's authorized_keys, logging in with
     * [pw], which is wiped afterwards. True once the command confirms it,
     * null if no session could be opened.
     */
    internal suspend fun putKeyWithPassword(
        sv: Server,
        at: SshTo.Address,
        k: KeyChoice,
        pw: CharArray,
    ): Boolean? {
        val log = StringBuilder()
        // The commands are joined with &&, so the marker is printed only if every earlier step
        // succeeded.
        val cmd = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "printf '%s\\n' '${k.line}' >> ~/.ssh/authorized_keys && " +
            "echo LIBREADMIN_KEY_OK"
        var done = false
        val tab = runDriven(sv, "Rescue login", SshCall(
            to = at, who = SshWho.Password(pw), cmd = cmd, pty = true,
        )) { out, _ ->
            log.append(out)
            // The whole log is searched rather than each piece, because the marker can be split
            // across two pieces of output.
            if (log.contains("LIBREADMIN_KEY_OK")) done = true
        }
        // The caller's array is zeroed once the run is over, whether or not the key was written.
        pw.fill('\u0000')
        // Null when no session opened; otherwise whether the marker was seen.
        return tab?.let { done }
    }

    /** The address the last switch to rescue produced, else root on [ip]. */
    internal fun rescueAddress(ip: String): SshTo.Address =
        rescueAt ?: SshTo.Address(ip, 22, "root", knownRescue)

    /**
     * How a step logs into the rescue system: with the chosen key, whose
     * line is written to a per-server public key file when the device uses
     * per-server keys and the key has no file of its own.
     */
    private fun rescueLogin(ip: String, k: KeyChoice): Pair<SshTo.Address, SshWho> {
        val hostName = Encrypt.hostnameFor(serverName)
        val identity = k.file ?: run {
            if (p.device.perServerKeys) {
                // The file is named after the server's hostname and rewritten on every call.
                val pub = "${p.local.home()}/.ssh/libreadmin-$hostName.pub"
                p.local.writeText(pub, "${k.line} libreadmin\n")
                pub
            } else null
        }
        return (rescueAt ?: SshTo.Address(ip, 22, "root", knownRescue)) to
            SshWho.Key(k.line, identity)
    }

    /** Runs [cmd] over ssh in the booted rescue system. */
    internal suspend fun rescueShell(ip: String, k: KeyChoice, cmd: String,
                                    timeoutMs: Int = 25_000): RunResult {
        val (kh, who) = rescueLogin(ip, k)
        return withContext(p.io) { runRescueShell(kh, who, cmd, timeoutMs) }
    }

    /** Fetches the encryption script and checks its signature. Returns the
     *  script, or the reason not to run it. */
    internal suspend fun fetchScript(): Pair<String?, String?> {
        // Any exception while downloading gives the same message as an empty result.
        val fetched = try { withContext(p.io) { downloadScript() } } catch (_: Exception) { null }
            ?: return null to "Couldn't download the encryption script from scripts.example."
        val (script, signature) = fetched
        return when (val res = Minisign.verify(p.crypto, script.encodeToByteArray(), signature)) {
            is Minisign.Result.Bad -> null to "Not running it: ${res.why}"
            is Minisign.Result.Good -> {
                scriptNote = "Signed by the Examplesoft release key (${res.keyId})"
                scriptSha = p.crypto.sha256(script.encodeToByteArray())
                    .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                script to null
            }
        }
    }

    // ── Commit and transitions ────────────────────────────────────────────────

    /** The server here is already registered with an account: remember that,
     *  which hoster it's with, and load keys. */
    internal fun bind(hostId: String, remote: String, sv: Server) {
        c.installer.provider = hostId
        this.remoteId = remote
        this.serverId = sv.id
        this.serverName = sv.name
        this.wasBought = true
        // Keys load last, after the server's id and name are set.
        loadKeys()
    }
}
