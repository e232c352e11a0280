package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.ssh.KnownHosts
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.vpn.VpnDevice

/**
 * The one place that knows how to trust a server from a device.
 *
 * ## What trusting a server takes
 *
 * Installing the device's key is the deep act: once it lands, the device can
 * SSH in *unattended*, with no record anywhere but the account's
 * `authorized_keys`.
 */
class EnrollHub internal constructor(@JvmField val c: Controller) {
    private val controller: Controller get() = c

    /** Where the enrolment stands. */
    enum class Phase { IDLE, RUNNING, DONE }
    var phase by mutableStateOf(Phase.IDLE)
    val rows = mutableStateListOf<FlowRow>()
    /**
     * One server, enrolled in the background; the outcome is reported through
     * [Controller.say] before [then] runs.
     */
    fun enrolInBackground(s: Server, then: () -> Unit = {}) {
        c.scope.launch {
            val failure = runCatching { enrolOne(s) }
                .getOrElse { "Stopped (${it::class.simpleName})." }
            when (failure) {
                null -> c.say("This device's key now logs in to ${s.name}.")
                else -> c.say(failure, true)
            }
            then()
        }
    }

    /** Enrols this device on one server, fitting its key with the spare key when its own login is refused,
     *  and pairs it when the server runs ZalvoTix. */
    suspend fun enrolOne(s0: Server): String? {
        val s = fresh(s0)
        if (s.paired?.isMember == true) return null
        val pub = devicePublic(create = true)
            ?: return "This device could not make its key."
        val mine = deviceWho()
            ?: return "This device's key is missing."
        trustKnownHostKeys(s)
        val probe = withContext(p.io) {
            controller.ssh.run(SshCall(SshTo.OfServer(s), mine, "echo lp-key-ok", null, 20_000))
        }
        val ready = probe.exit == 0 && probe.out.contains("lp-key-ok")
        if (!ready) {
            if (unreachable(probe.exit, probe.err)) return unreachableWords(s.name)
            val spareKey = serverKey(s) ?: return noSpareKey(s)
            val script = controller.keys.addScript(pub)
                ?: return "This device's key looks wrong."
            val add = withContext(p.io) {
                controller.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(spareKey.secret), script, null, 20_000))
            }
            if (!add.out.contains("LIBREADMIN_OK"))
                return "The spare key for ${s.name} did not log in." +
                    (add.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "")
            if (!withContext(p.io) { proves(s, mine) }) {
                val mark = pub.split(*charArrayOf()).getOrNull(1)
                    ?.takeIf { it.matches(Regex("")) }
                val back = mark?.let {
                    withContext(p.io) {
                        controller.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(spareKey.secret),
                            "sed -i '\\|$it|d' ~/.ssh/authorized_keys && " +
                                "{ grep -qF '$it' ~/.ssh/authorized_keys && echo lp-left; echo LIBREADMIN_OK; }",
                            null, 20_000))
                    }
                }
                val taken = back != null && back.out.contains("LIBREADMIN_OK") &&
                    !back.out.contains("lp-left")
                return "${s.name} did not accept this device's key. " +
                    if (taken) "The key line that was added was taken off again."
                    else "The key line that was added could not be taken off again: remove the line ending in " +
                        "this device's name from ${s.name}'s authorized_keys."
            }
        }
        record(s, pub)
        if (s.runsZalvoTix == true && (s.paired == null || controller.pair.keyOf(s) == null)) {
            pairOver(s)?.let { return it }
        }
        return null
    }

    /** Puts this device under every server it has SSH access to, in order, with its progress published. */
    fun enrolAll(then: () -> Unit = {}) {
        if (phase == Phase.RUNNING) return
        phase = Phase.RUNNING
        rows.clear(); rows += controller.servers
            .filter { it.paired?.isMember != true && (it.host.isNotBlank() || it.sshAlias != null) }
            .map { FlowRow(it.id, it.name) }
        c.scope.launch {
            try {
                // Servers the device now logs in to that already have a VPN peer.
                val enrolled = ArrayList<String>()
                for (row in rows) {
                    // Rows whose server is gone are skipped and keep their earlier state.
                    val server = c.servers.firstOrNull { it.id == row.serverId } ?: continue
                    row.state = RowState.WORKING
                    // A throw becomes this row's failure message, so one bad server does not stop
                    // the rest.
                    val failure = runCatching { enrolOne(server) }
                        .getOrElse { "Stopped (${it::class.simpleName})." }
                    row.state = if (failure == null) RowState.DONE else RowState.FAILED
                    row.message = failure ?: "This device's key works"
                    // Only servers that worked and already have a recorded peer count toward VPN
                    // enrolment.
                    if (failure == null && c.settings.vpnPeers[server.id] != null) enrolled += server.id
                }

                val name = deviceName()
                val me = c.networks.me()
                if (enrolled.isNotEmpty() && me == null) {
                    // First device ever: this *is* enrolling it in VPN.
                    c.devices.add(name, p.device.kind, enrolled)
                } else if (me != null) {
                    // Add this device to every enrolled server it is not yet a peer on.
                    for (serverId in missingPeers(me, enrolled)) {
                        // addServer reports through a callback, so the deferred turns that into
                        // something the loop can await.
                        val done = CompletableDeferred<String?>()
                        val devices = c.devices
                        // Prefers the current record from the device list and falls back to the
                        // one from networks.
                        val device = c.devices.devices.firstOrNull { it.id == me.id } ?: me
                        devices.addServer(device, serverId) { done.complete(it) }
                        // Waits at most 120 000 ms per server; on timeout the result is dropped
                        // and the next server is tried.
                        withTimeoutOrNull(120_000) { done.await() }
                    }
                }
            } finally {
                // In finally so the phase ends and the caller hears back even if a server throws
                // or the coroutine is cancelled.
                phase = Phase.DONE
                then()
            }
        }
    }

    /** Put this device's key on a server without touching anything already on it. */
    suspend fun addDeviceKeyOverLogin(server: Server): String? {
        val pub = withContext(p.io) { devicePublic() }
            ?: return "This device could not make its key."
        val script = controller.keys.addScript(pub)
            ?: return "This device's key looks wrong."
        trustKnownHostKeys(server)
        val r = withContext(p.io) {
            controller.ssh.run(SshCall(SshTo.OfServer(server), SshWho.Login, script, null, 20_000))
        }
        if (!r.out.contains("LIBREADMIN_OK")) {
            return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
                SshOutcome.AUTH -> "${server.name} refused this computer's login."
                else -> if (unreachable(r.exit, r.err)) unreachableWords(server.name)
                        else "This device's login could not add its key on ${server.name}."
            }
        }
        if (!withContext(p.io) { proves(server, deviceWho() ?: SshWho.Login) })
            return "${server.name} did not accept this device's key (it may only allow it from another address)."
        record(server, pub)
        return null
    }

    private val p: Platform get() = controller.p
    fun deviceId(): String = idCache ?: (p.secrets.get(ID)
        ?: newId().also { runCatching { p.secrets.put(ID, it) } })
        .also { idCache = it }

    @Volatile private var idCache: String? = null
    fun deviceName(): String = p.secrets.get(NAME) ?: run {
        val raw = if (p.device.kind == "android") "Phone"
            else (p.local.envVar("HOSTNAME") ?: p.local.readText("/etc/hostname")?.trim() ?: "")
        raw.filter { it.isLetterOrDigit() || it in "-_." }.take(40).ifBlank { "This device" }
    }

    fun devicePublic(create: Boolean = true): String? {
        if (!p.device.perServerKeys) return controller.ssh.deviceKey(create)
        p.secrets.get(KEY_PUB)?.let { return it }
        if (!create) return null
        val k = SshKeys.generateLabelled(p.crypto) { comment ->
            KeyComment.make("zalvotix-app",
                controller.servers.firstNotNullOfOrNull { it.paired?.person }, deviceName(), comment)
        }
        p.secrets.put(KEY_PEM, k.privatePem)
        p.secrets.put(KEY_PUB, k.publicLine)
        return k.publicLine
    }

    /** Who proves this device's login on another server. */
    fun deviceWhoPublic(): SshWho? = deviceWho()

    private fun deviceWho(): SshWho? {
        if (!p.device.perServerKeys) return SshWho.Login
        return p.secrets.get(KEY_PEM)?.let(SshWho::Pem)
    }

    /** Stores both halves of the device's own key. */
    internal fun setDeviceKey(pem: String, publicLine: String) {
        p.secrets.put(KEY_PEM, pem)
        p.secrets.put(KEY_PUB, publicLine)
    }

    fun lacking(): List<Server> = controller.servers.filter { s ->
        s.paired?.isMember != true && controller.hasSsh(s) && !enrolledOn(s)
    }

    fun me(): EnrolledDevice? = controller.settings.enrolled.firstOrNull { it.id == deviceId() }
    fun enrolledOn(server: Server): Boolean = me()?.servers?.contains(server.id) == true
    fun offersOwnKey(server: Server): Boolean = enrolledOn(server) && !ownKeyRefused(server)
    fun ownKeyRefused(server: Server): Boolean =
        refusedAt[server.id]?.let { p.now() - it < REFUSED_FOR_MS } == true

    private val refusedAt = ConcurrentHashMap<String, Long>()
    fun noteOwnKeyRefused(server: Server) {
        // Only the first refusal is logged.
        if (refusedAt.put(server.id, p.now()) == null)
            p.log("check ${server.name} ssh: this device's own key is not offered again for a while")
    }

    fun forgetRefusal(serverId: String) { refusedAt.remove(serverId); spareRefusedAt.remove(serverId) }
    private val spareRefusedAt = ConcurrentHashMap<String, Long>()
    fun spareKeyRefused(server: Server): Boolean =
        spareRefusedAt[server.id]?.let { p.now() - it < REFUSED_FOR_MS } == true

    fun noteKeysRefused(server: Server) {
        refusedAt.putIfAbsent(server.id, p.now())
        if (spareRefusedAt.put(server.id, p.now()) == null)
            p.log("check ${server.name} ssh: the keys kept for it were refused; the usual login is used for a while")
    }

    private fun keeperReady(): Boolean = controller.secretsAvailable
    /** Why no spare key can be used for this server, written for the person. */
    fun noSpareKey(server: Server): String = if (controller.secrets.status != SecretsStatus.AVAILABLE)
        LibreVaultNeeded.waitLine(controller)
    else if (keptKey(server) == KeptKey.NONE)
        NO_SPARE_KEY
    else
        waitingForKey()

    fun serverKey(server: Server): ServerKey? = controller.keys.item(server)
    /** What the keeper says about this server's key: held, not there, or there but not readable now. */
    fun keptKey(server: Server): KeptKey = when {
        serverKey(server) != null -> KeptKey.HELD
        !controller.secrets.isAbsent(SecretKind.SSH_KEY, server.id) -> KeptKey.UNREADABLE
        else -> KeptKey.NONE
    }

    /** What to tell the person while the key can't be read from LibreVault. */
    fun waitingForKey(): String = when (controller.secrets.status) {
        SecretsStatus.AVAILABLE -> "Allow ${Brand.name} in LibreVault to continue."
        else -> LibreVaultNeeded.waitLine(controller)
    }

    /** Makes sure the app holds a working spare key for this server. Without a tap it only reports what is
     *  missing; on a tap a refused or missing key is replaced by a new one, fitted over this device's login,
     *  and the saved key is kept when the server can't be checked. */
    suspend fun ensureServerKey(s0: Server, force: Boolean = false,
                                byTap: Boolean = false, quiet: Boolean = false): String? {
        if (!keeperReady())
            return LibreVaultNeeded.line(controller.secrets.status)
        if (!byTap)
            return if (serverKey(fresh(s0)) == null) noSpareKey(s0) else null
        var s = fresh(s0)
        // A saved key that is only hidden by a momentary failure must not be replaced by an unannounced one.
        if (serverKey(s) == null && !controller.secrets.isAbsent(SecretKind.SSH_KEY, s.id)) {
            p.log("keys: ${s.name}: the saved key can't be read from LibreVault now, so no new key is made")
            return waitingForKey()
        }
        if (s.hostKeys.isEmpty())
            recordHostKeys(s)?.let { return it }
        // The new key is fitted over this device's own login.
        val who = controller.deviceIdentity(s) ?: SshWho.Login
        s = fresh(s)
        serverKey(s)?.let { k ->
            when (withContext(p.io) { provesHow(s, SshWho.Pem(k.secret)) }) {
                SshOutcome.OK -> return null
                // Only a refusal of the key decides. A try that did not get there changes nothing.
                SshOutcome.AUTH -> Unit
                else -> return "${s.name} can't be checked right now, so the saved key is kept as it is."
            }
        }
        // A recent failure is reported again instead of retried, unless forced.
        if (!force) keyFailed[s.id]?.let { (at, why) ->
            if (p.now() - at < RETRY_MS && !LibreVaultNeeded.isWaiting(controller, why)) return why
        }
        val fresh = SshKeys.generate(p.crypto, "libreadmin-key ${Encrypt.hostnameFor(s.name)}")
        val script = controller.keys.addScript(fresh.publicLine)
            ?: return failed(s, "The new key looks wrong, so it was not sent.")
        if (!withContext(p.io) {
                controller.ssh.run(SshCall(SshTo.OfServer(s), who, script, null, 20_000))
            }.out.contains("LIBREADMIN_OK"))
            return failed(s, "This device's login could not add a key on ${s.name}.")
        if (!withContext(p.io) { proves(s, SshWho.Pem(fresh.privatePem)) }) {
            // The line that was added is taken off again over the same login.
            AuthorizedKeys.body(fresh.publicLine)?.let { body ->
                withContext(p.io) {
                    runCatching {
                        controller.ssh.run(SshCall(SshTo.OfServer(s), who,
                            "sed -i '\\|$body|d' ~/.ssh/authorized_keys && echo LIBREADMIN_OK", null, 20_000))
                    }
                }
            }
            return failed(s, "${s.name} did not accept the new key, so it was not saved.")
        }
        val before = serverKey(s)?.publicKey
        val ownFp = KeyFacts.parsePub(fresh.publicLine, p.crypto)?.fp.orEmpty()
        if (!controller.keys.keep(s, ServerKey(fresh.privatePem, fresh.publicLine, ownFp), quiet)) {
            // A key that could not be kept is taken off the server again, using the key itself.
            AuthorizedKeys.body(fresh.publicLine)?.let { body ->
                withContext(p.io) {
                    runCatching {
                        controller.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(fresh.privatePem),
                            "sed -i '\\|$body|d' ~/.ssh/authorized_keys && echo LIBREADMIN_OK", null, 20_000))
                    }
                }
            }
            val licence = if (LibreVaultNeeded.refusedForSure(controller))
                LibreVaultNeeded.line(controller.secrets.status)
            else
                LibreVaultNeeded.waitLine(controller)
            return failed(s, licence)
        }
        setServer(s.id) { it.copy(keyFp = ownFp) }
        keyFailed.remove(s.id)
        // Earlier keys this app fitted for the server are taken off, keeping the new one.
        removeEarlierManaged(s, SshWho.Pem(fresh.privatePem), fresh.publicLine, before)
        return null
    }

    internal fun failed(s: Server, why: String): String {
        // Remembered so that a retry waits; waiting for LibreVault is not counted as a failure.
        if (!LibreVaultNeeded.isWaiting(controller, why))
            keyFailed[s.id] = p.now() to why
        return why
    }

    /** Takes off keys this app fitted earlier for the server, keeping the one given. True when every
     *  removal reported success. */
    internal suspend fun removeEarlierManaged(server: Server, who: SshWho, keep: String,
                                              earlierPublic: String? = null): Boolean {
        val keepBody = AuthorizedKeys.body(keep) ?: return false
        // The server's own key label, and the label of the key that was rotated out.
        val targets = listOfNotNull(
            Encrypt.hostnameFor(server.name),
            earlierPublic?.trim()?.split(*charArrayOf())
                ?.takeIf { it.size >= 4 && it[2] == "libreadmin-key" }?.last(),
        ).filter { it.matches(Regex("")) }.distinct()
        return targets.fold(true) { ok, prefix ->
            val r = withContext(p.io) {
                controller.ssh.run(SshCall(SshTo.OfServer(server), who,
                    "sed -i '/libreadmin-key $prefix\$/{\\|$keepBody|!d}' ~/.ssh/authorized_keys && echo LIBREADMIN_OK",
                    null, 20_000))
            }
            ok && r != null && r.out.contains("LIBREADMIN_OK")
        }
    }

    suspend fun keepHostKeys(s0: Server): String? {
        val server = fresh(s0)
        if (server.hostKeys.isEmpty()) return recordHostKeys(server)
        return null
    }

    fun keepTrusted(serverId: String, lines: String) {
        val list = hostKeyLines(lines)
        if (list.isNotEmpty()) setServer(serverId) { it.copy(hostKeys = list) }
    }

    /** Checks this device can log in, then scans and records the keys the server presents. */
    private suspend fun recordHostKeys(server: Server): String? {
        val target = Commands.sshTarget(server, controller.hosts)
            ?: return "${server.name} has no address."
        val ok = withContext(p.io) {
            controller.ssh.run(SshCall(SshTo.OfServer(server), controller.deviceIdentity(server) ?: SshWho.Login,
                "echo lp-hostkeys-ok", null, 20_000))
        }
        if (!ok.out.contains("lp-hostkeys-ok"))
            return "This device can't log in to ${server.name} right now." +
                (ok.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "")
        val scan = withContext(p.io) { controller.ssh.scanHostKeys(target.first, target.second) }.orEmpty()
        val list = hostKeyLines(scan)
        if (list.isEmpty()) return "Couldn't read ${server.name}'s identity."
        setServer(server.id) { it.copy(hostKeys = list) }
        return null
    }

    /** Adds the host keys recorded for this server to the known_hosts file, unless already there. */
    fun trustKnownHostKeys(server: Server) {
        val target = Commands.sshTarget(server, controller.hosts) ?: return
        val hostField = if (target.second == 22) target.first else "[${target.first}]:${target.second}"
        val path = controller.ssh.knownHostsPath(SshAt.MAIN)
        val text = p.local.readText(path) ?: ""
        val known = runCatching {
            KnownHosts.keysFor(KnownHosts.parse(text), target.first, target.second, p.crypto)
        }.getOrElse { emptyList() }
        if (Regex("").matches(target.first) && !target.first.startsWith("-")) {
            for (key in server.hostKeys) {
                if (!Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp(256|384|521)) [A-Za-z0-9+/=]{20,800}").matches(key))
                    continue
                val line = "$hostField $key"
                if (known.contains(key) || text.lineSequence().any { it.trim() == line }) continue
                runCatching { p.local.appendPrivate(path, line + "\n") }
            }
        }
    }

    internal fun provesHow(server: Server, who: SshWho): SshOutcome {
        val r = controller.ssh.run(SshCall(SshTo.OfServer(server), who, "echo lp-key-ok", null, 20_000))
        return if (r.exit == 0 && r.out.contains("lp-key-ok")) SshOutcome.OK
        else Ssh.classify(if (r.exit == 0) 1 else r.exit, r.err, r.timedOut)
    }

    internal fun proves(server: Server, who: SshWho): Boolean {
        val r = controller.ssh.run(SshCall(SshTo.OfServer(server), who, "echo lp-key-ok", null, 20_000))
        return r.exit == 0 && r.out.contains("lp-key-ok")
    }

    internal fun recordKey(server: Server, publicLine: String) {
        record(server, publicLine)
    }

    /** Notes in the settings that this device's key is on the server. */
    private fun record(server: Server, publicLine: String) {
        val id = deviceId()
        val fp = KeyFacts.parsePub(publicLine, p.crypto)?.fp ?: ""
        val item = controller.settings.enrolled.firstOrNull { it.id == id }
            ?: EnrolledDevice(id, deviceName(), p.device.kind, publicLine, fp, p.now())
        val updated = item.copy(sshPublic = publicLine, sshFp = fp, servers = (item.servers + server.id).distinct())
        controller.updateSettings(controller.settings.copy(
            enrolled = controller.settings.enrolled.filterNot { it.id == id } + updated))
    }

    /** Asks the server for a pairing code over the same login and pairs this device with it. */
    private suspend fun pairOver(server: Server): String? {
        val key = serverKey(server)
        val who = deviceWho() ?: key?.secret?.let(SshWho::Pem) ?: return null
        val prefix = if (server.sshUser == "root") "" else "sudo -n "
        val r = withContext(p.io) {
            controller.ssh.run(SshCall(SshTo.OfServer(server), who, "${prefix}zalvotix pair --json", null, 20_000))
        }
        val link = pairLink(r.out) ?: return "${server.name} did not give a pairing code (${server.sshUser} may need to be root)."
        controller.pair.deviceName = Brand.name + "" + deviceName()
        controller.pair.attachTo = server.id
        try {
            controller.pair.accept(link)
            var waited = 0
            while (controller.pair.phase == PairPhase.WORKING && waited < 60_000) { delay(50); waited += 50 }
        } finally {
            controller.pair.attachTo = null
        }
        if (controller.pair.phase != PairPhase.DONE)
            return controller.pair.message.ifBlank { "Pairing with ${server.name} did not finish." }
        return null
    }

    private fun fresh(s: Server): Server = controller.servers.firstOrNull { it.id == s.id } ?: s
    private val keyFailed = HashMap<String, Pair<Long, String>>()
    fun setServerKeyFp(serverId: String, fp: String) = setServer(serverId) { it.copy(keyFp = fp) }
    private fun setServer(id: String, f: (Server) -> Server) {
        val i = controller.servers.indexOfFirst { it.id == id }
        if (i < 0) return
        controller.servers[i] = f(controller.servers[i])
        controller.save()
    }

    enum class KeptKey { HELD, NONE, UNREADABLE }
    companion object {
            const val ID = "lp.device.id"
            const val NAME = "lp.device.name"
            const val KEY_PEM = "lp.device.key"
            const val KEY_PUB = "lp.device.key.pub"
            const val NO_SPARE_KEY = "There is no spare key for this server yet. Make one from its page."
            // How long a failed key attempt is reported again instead of being retried.
            const val RETRY_MS = 30 * 60 * 1000L
            // How long a refused key is not offered again.
            const val REFUSED_FOR_MS = 6 * 60 * 60 * 1000L
            fun missingPeers(d: VpnDevice, vpnOn: List<String>): List<String> =
                vpnOn.filter { sid -> d.peers.none { it.serverId == sid } }
            /** The keys a server presents, in the form a known_hosts file records (`type base64`). */
            fun hostKeyLines(scan: String): List<String> = scan.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val fields = line.split(Regex(""))
                    val at = fields.indexOfFirst { it.startsWith("ssh-") || it.startsWith("") }
                    if (at >= 0 && at + 1 < fields.size) "${fields[at]} ${fields[at + 1]}" else null
                }
                .distinct().toList()
            fun pairLink(out: String): String? = out.lineSequence().map { it.trim() }
                .filter { it.startsWith("{") }
                .mapNotNull { runCatching { (appJson.parseToJsonElement(it) as? JsonObject)
                    ?.get("link") as? JsonPrimitive }.getOrNull() }
                .mapNotNull { it.contentOrNull }.firstOrNull { it.startsWith("zalvotix://pair") }
            /** What to tell the person when the server can't be reached over SSH from here. */
            fun unreachableWords(name: String) =
                "Can't reach $name over SSH from here. It only lets in devices on its own VPN; pair this " +
                    "device with a pairing code first (it joins the VPN by itself), or be on the same " +
                    "network as $name."
            /** True when the SSH attempt never reached a server that answered. A key refusal reaches the
             *  server, so it is not this. */
            fun unreachable(exit: Int, err: String) = exit == 255 &&
                !err.contains("Permission denied", true) &&
                !err.contains("Host key verification", true) &&
                !err.contains("no mutual signature", true)
        }
}
