package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.health.BsDevice
import org.zalvotix.admin.health.BsDoc
import org.zalvotix.admin.health.BsKeyring
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.VaultServerInfo
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.SshMode

class BackupServerHub(private val c: Controller) {

    val docs = mutableStateMapOf<String, BsDoc>()

    val errors = mutableStateMapOf<String, String>()

    val busy = mutableStateMapOf<String, Boolean>()

    val working = mutableStateMapOf<String, String>()

    val results = mutableStateMapOf<String, String>()

    val sheet = mutableStateMapOf<String, String>()

    private val last = HashMap<String, Long>()

    private val limiter = RateLimit(6)

    /** One read of everything the backup server reports, each part behind its own `@@` marker. */
    private val READ = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\nfor k in sources drills alerts version; do echo \"@@\$k\"; \$S librebackup \$k 2>/dev/null; done\necho @@devices; \$S librebackup app devices --json 2>/dev/null\necho @@vaultcopy; \$S librebackup vault-copy status 2>/dev/null\necho @@vaultserver; \$S librebackup vault-server status --json 2>/dev/null\necho @@id; \$S librebackup id --json 2>/dev/null\necho @@people; \$S librebackup people list --json 2>/dev/null\necho @@endpoint; \$S sed -n 's/^WG_ENDPOINT=//p' /etc/backupserver/backupserver.conf 2>/dev/null\necho @@status; \$S librebackup status --json 2>/dev/null\necho @@notices; \$S librebackup notify history --json 2>/dev/null\necho @@end\n"

    private val SAFE_ID = Regex("")

    private val PERSON_NAME = Regex("")

    class DeviceLink(val link: String, val code: String?, val lasts: String, val person: String? = null)

    fun isBackupServer(s: Server): Boolean {
        val caps = c.caps.of(s)
        if (caps != null) return caps.backupServer
        // No capability answer yet: fall back to the role.
        return Roles.of(s) == Role.BACKUP
    }

    fun isBackupOnly(s: Server): Boolean {
        if (!isBackupServer(s) || s.madeHere.contains("install")) return false
        val caps = c.caps.of(s)
        return when {
            caps != null -> !(caps.lp && (s.apps.orEmpty().contains(Product.ZALVOTIX.id) || s.paired != null))
            else -> !(s.runsZalvoTix == true || s.apps.orEmpty().contains(Product.ZALVOTIX.id))
        }
    }

    fun backupServers(): List<Server> =
        // A server that is a member of a paired fleet is left out.
        c.servers.filter { it.paired?.isMember != true && isBackupServer(it) }

    fun doc(s: Server): BsDoc? = docs[s.id]

    internal suspend fun inviteVaultOwner(s: Server, v: VaultServerInfo?) {
        if (v == null || v.state != "" || v.ownerInvited || v.ownerJoined) return
        val now = c.p.now()
        if (now - (invitedAt[s.id] ?: -INVITE_EVERY_MS) < INVITE_EVERY_MS) return
        invitedAt[s.id] = now
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup vault-server invite-owner --email 'vault@librevault.invalid' --json 2>&1\n", 90)
        c.p.log("vault: ${s.name}: inviting LibreVault's account into its vault: ${BackupServerRead.action(out.exit, out.out) ?: "done"}")
    }

    suspend fun poll(s: Server, force: Boolean = false) {
        if (!isBackupServer(s)) return
        if (!c.hasSsh(s) || c.reach[s.id] !== Reach.ONLINE ||
            c.sshMode[s.id] !== SshMode.OK) return
        val now = c.p.now()
        if (!force && now - (last[s.id] ?: 0L) < EVERY_MS) return
        if (busy[s.id] == true) return
        busy[s.id] = true
        try {
            last[s.id] = now
            val out = c.caps.run(s, READ, 60)
            val parsed = BackupServerRead.doc(out.out, c.p.now())
            when {
                out.exit == 255 -> if (docs[s.id] == null) {
                    errors[s.id] = "Couldn't reach ${s.name} over SSH."
                }
                parsed == null -> {
                    errors[s.id] = if (c.caps.of(s)?.canAct == false) {
                        c.caps.of(s)?.sudoNote ?: "This login can't run librebackup without sudo."
                    } else {
                        "${s.name} didn't answer like a LibreBackup. It may need a newer version."
                    }
                }
                else -> {
                    errors.remove(s.id)
                    docs[s.id] = parsed
                    adoptId(s, parsed)
                    adoptKeyring(s, parsed.keyring)
                    adoptUnlock(s, parsed)
                    deliver(s, parsed)
                    // Take the server's copy list in and repoint the copies; neither may cost the
                    // backup read above.
                    runCatching { c.vaultCopy.reconcile(s, parsed.vaultCopies) }.onFailure {
                        c.p.log("vault copy: ${s.name}: the copy list was not taken in (${it::class.simpleName})")
                    }
                    runCatching { c.vaultCopy.repoint(s) }.onFailure {
                        c.p.log("vault copy: ${s.name}: repointing stopped (${it::class.simpleName})")
                    }
                    // Invite LibreVault's account into the vault, at most once an hour.
                    runCatching { inviteVaultOwner(s, parsed.vaultServer) }
                }
            }
        } finally {
            busy.remove(s.id)
        }
        // Scan the server's key once, while no key facts are kept for it.
        if (c.settings.keyFacts[s.id] == null) runCatching { c.bank.scan(s) }
        // Load the ways once, while none are known for this server.
        if (c.backupPanel.ways[s.id] == null) runCatching { c.backupPanel.loadWays(s) }
    }

    private val invitedAt = HashMap<String, Long>()

    companion object {
        const val DAY_MS = 86_400_000L

        const val EVERY_MS = 120_000L

        const val INVITE_EVERY_MS = 3_600_000L

        const val VAULT_EMAIL = ""
    }

    suspend fun readNotices(s: Server, ids: List<String>?): Boolean {
        val safe = ids?.filter { Regex("").matches(it) }
        if (ids != null && safe.isNullOrEmpty()) return true
        val what = (safe ?: emptyList()).joinToString(" ")
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup notify read $what 2>&1\n", 30)
        return out.exit == 0
    }

    fun refresh(s: Server) {
        c.scope.launch { poll(s, force = true) }
    }

    fun forget(id: String) {
        docs.remove(id); errors.remove(id); busy.remove(id); last.remove(id)
    }

    internal fun thisDevice(s: Server, d: BsDoc): BsDevice? {
        val mine = listOfNotNull(
            s.paired?.deviceId,
            runCatching { c.enroll.deviceId() }.getOrNull(),
        )
        for (id in mine) d.deviceList.firstOrNull { it.id == id }?.let { return it }
        // Failing an id, match by the SSH key fingerprint: the one on file for this device, or the
        // one its public key gives.
        val fp = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
            ?: runCatching { c.enroll.devicePublic(false) }.getOrNull()?.let { KeyFacts.parsePub(it, c.p.crypto)?.fp }
            ?: return null
        return d.deviceList.firstOrNull { it.sshFp == fp }
    }

    fun unlockKey(s: Server): UnlockKey? {
        val d = docs[s.id] ?: return null
        val mine = thisDevice(s, d) ?: return null
        return when (mine.unlockKey) {
            true -> UnlockKey.HAS
            false -> UnlockKey.MISSING
            null -> UnlockKey.NO_DROPBEAR
        }
    }

    fun encrypted(s: Server): Boolean {
        val k = unlockKey(s)
        return k == UnlockKey.HAS || k == UnlockKey.MISSING
    }


    internal fun adoptId(s: Server, d: BsDoc) {
        val id = d.id ?: return
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i >= 0 && c.servers[i].backupId != id) {
            c.servers[i] = c.servers[i].copy(backupId = id)
            c.save()
        }
    }

    /** Is the server's key kept on the backup server? Taken from the same read as the health. The
     *  check stamp records that we looked, not the answer. */
    internal fun adoptKeyring(s: Server, k: BsKeyring?) {
        if (k == null) return
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val e = c.servers[i]
        val at = if (k.kept) k.at ?: e.keyringAt else null
        if (e.keyringKept == k.kept && e.keyringAt == at && e.keyringChecked) return
        c.servers[i] = e.copy(keyringKept = k.kept, keyringAt = at, keyringChecked = true)
        c.save()
    }

    /** Learn where this device reaches the backup server for the unlock, so the unlock knows its
     *  target. Tried in turn: the public endpoint the server reports, the endpoint of the networks
     *  row for the entry, and the entry's own host; blank and VPN addresses are skipped. Filled
     *  once; a target already set is left alone. */
    internal fun adoptUnlock(
        s: Server,
        d: BsDoc,
    ) {
        val mine = thisDevice(s, d)
        if (mine == null) {
            return logUnlock(s, "unlock target not set: this device isn't in the server's device list (${d.deviceList.size} listed)")
        }
        if (mine.unlockKey == null) return
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0 || c.servers[i].unlock != null) return
        val e = c.servers[i]
        val host = d.publicEndpoint?.let(NetworksHub.Companion::endpointHost)?.takeUnless { it.isBlank() || PairHub.isVpnAddress(it) }
            ?: c.networks.forServer(s.id)?.endpoint?.let(NetworksHub.Companion::endpointHost)?.takeUnless { it.isBlank() || PairHub.isVpnAddress(it) }
            ?: e.host.takeUnless { it.isBlank() || PairHub.isVpnAddress(it) }
        if (host == null) {
            return logUnlock(s, "unlock target not set: no public address (the server reports ${d.publicEndpoint ?: "none"}, the entry's host is ${e.host})")
        }
        c.servers[i] = e.copy(unlock = Unlock(host = host, port = 2222, user = "root"))
        c.save()
        logUnlock(s, "unlock target set to $host:2222")
    }


    private val unlockLogged = HashMap<String, String>()

    /** Logs a line only when it differs from the last one logged for this server. */
    private fun logUnlock(s: Server, line: String) {
        if (unlockLogged.put(s.id, line) != line) c.p.log("check ${s.name} $line")
    }

    /** LibreBackup's words for a device that has to be paired again; a repair doesn't help there. */
    private val pairAgainWords = "pair the app again"

    /** Put this device's unlock key on the backup server. When LibreBackup refuses for a reason other
     *  than a needed new pairing, a missing Dropbear or no reach, the server's logins are repaired
     *  first and the key is asked for once more. */
    suspend fun installUnlockKey(s: Server): String? {
        val id = ((docs[s.id]?.let { thisDevice(s, it)?.id })
            ?: s.paired?.deviceId
            ?: runCatching { c.enroll.deviceId() }.getOrNull())
            ?.takeIf { Regex("").matches(it) }
            ?: return "This device isn't paired with ${s.name}."
        val action = "unlock-key"
        fun unlockOutOfReach(r: String?) = r == null || r.contains(pairAgainWords) ||
            r.lowercase().contains("dropbear") || r.startsWith("Couldn't reach")
        var res = runLocalDeviceAction(s, action, id)
        if (!unlockOutOfReach(res)) {
            val repair = runLocalDeviceAction(s, "repair", id)
            if (repair != null) { poll(s, force = true); return "${s.name}'s logins could not be mended first: ${repair.downFirst()}" }
            res = runLocalDeviceAction(s, action, id)
        }
        poll(s, force = true)
        return res?.upFirst()
    }

    /** Run one `librebackup app` action for this device id on the backup server. Returns
     *  LibreBackup's own sentence, a reach note, or null on success. */
    private suspend fun runLocalDeviceAction(s: Server, action: String, id: String): String? {
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup app $action '$id' --json 2>&1\n", 90)
        return if (out.exit == 255) "Couldn't reach ${s.name} over SSH." else BackupServerRead.action(out.exit, out.out)
    }

    private fun String.upFirst(): String = if (isEmpty()) this else substring(0, 1).uppercase() + substring(1)
    private fun String.downFirst(): String = if (isEmpty()) this else substring(0, 1).lowercase() + substring(1)

    val deviceLink = mutableStateMapOf<String, DeviceLink>()

    val deviceBusy = mutableStateMapOf<String, Boolean>()

    val deviceError = mutableStateMapOf<String, String>()

    /** The devices the backup server lists, with this one first so the reader can tell it from
     *  the rest. */
    fun devices(s: Server): List<BsDevice> {
        val d = docs[s.id] ?: return emptyList()
        val mine = thisDevice(s, d)
        return listOfNotNull(mine) + d.deviceList.filter { it.id != mine?.id }
    }

    /** Is this row "this device", so that removing it is refused? */
    fun isThisDevice(s: Server, dev: BsDevice): Boolean =
        docs[s.id].let { listOf(it?.let { d -> thisDevice(s, d) }?.id) }.any { it == dev.id }

    /** Make a device pairing link on the backup server, good for an hour; with [person], an invite
     *  for that person. Returns an error sentence, or null. */
    suspend fun makeDeviceLink(s: Server, person: BsPerson? = null): String? {
        if (deviceBusy[s.id] == true) return null
        // The person's id goes into a remote command, so it must look safe first.
        if (person != null && !SAFE_ID.matches(person.id)) return "That person's id looks wrong."
        deviceBusy[s.id] = true; deviceError.remove(s.id)
        return try {
            val cmd = if (person == null) "app pair --for 1h --json"
                else "people invite '${person.id}' --for 1h --json"
            val out = c.deliberately(s) { c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S timeout 60 librebackup $cmd </dev/null 2>/dev/null\n", 70) }
            val link = VaultLinkBackup.link(out.out)
            if (link == null) {
                val msg = when {
                    out.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                    else -> BackupServerRead.action(out.exit, out.out)
                        ?.takeIf { LpCli.json(out.out) != null }
                        ?: "${s.name} didn't make a link. It may need a newer LibreBackup."
                }
                deviceError[s.id] = msg; msg
            } else {
                val j = LpCli.json(out.out)
                deviceLink[s.id] = DeviceLink(link, (j?.get("displayCode") as? JsonPrimitive)?.takeIf { it.isString }?.content,
                    (j?.get("expiresInWords") as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "1 hour",
                    person = person?.name)
                sheet[s.id] = "device"; null
            }
        } finally {
            deviceBusy.remove(s.id)
        }
    }

    /** Is this a name a person may carry? Checked before it reaches a remote command. */
    fun personNameOk(n: String): Boolean = n.trim().matches(PERSON_NAME)

    /** The people on this backup server; an empty list until the backup server names them. */
    fun people(s: Server): List<BsPerson> = docs[s.id]?.people ?: emptyList()

    /** What an action said back: LibreBackup's sentence, or a reach note, or null when it went as
     *  asked. */
    private fun said(s: Server, out: RunResult): String? =
        if (out.exit == 255) "Couldn't reach ${s.name} over SSH."
        else BackupServerRead.action(out.exit, out.out)

    /** Make someone an administrator on this backup server. */
    suspend fun addAdmin(s: Server, name: String): String? {
        val n = name.trim()
        if (!personNameOk(n)) return "A name is 1 to 40 letters, digits, spaces, dots, dashes or underscores."
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup people add '$n' --role admin --json 2>&1\n", 60)
        val err = said(s, out)
        poll(s, force = true)
        return err
    }

    /** Take someone off this backup server's people. The owner is refused before anything runs. */
    suspend fun removePerson(s: Server, p: BsPerson): String? {
        if (p.isOwner) return "The owner stays."
        if (!SAFE_ID.matches(p.id)) return "That person's id looks wrong."
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup people remove '${p.id}' --json 2>&1\n", 90)
        val err = said(s, out)
        poll(s, force = true)
        return err
    }

    /** The Add a source by hand sheet, one per backup server. */
    class HandAdd {
        /** Host and port of the source. */
        var address by mutableStateOf("")
        /** The code the source showed. */
        var code by mutableStateOf("")
        /** The name the source gets. */
        var name by mutableStateOf("")
        /** What the address offered, read back before anyone confirms it. */
        var look by mutableStateOf<AcceptInstall?>(null)
        var busy by mutableStateOf(false)
        var error by mutableStateOf("")
        var done by mutableStateOf("")
    }

    val handAdd = mutableStateMapOf<String, HandAdd>()

    /** Which add path has its inputs open, per backup server. */
    val addMode = mutableStateMapOf<String, String>()

    fun hand(s: Server): HandAdd = handAdd.getOrPut(s.id) { HandAdd() }

    /** Add a source to this backup server by hand: check what was typed, then let LibreBackup accept
     *  it. With [confirmed], the fingerprint looked at first is handed over as well. */
    suspend fun addByHand(s: Server, confirmed: Boolean) {
        val h = hand(s)
        if (h.busy) return
        val name = h.name.trim().lowercase()
        val address = LinkRead.hostPort(h.address.trim())
        when {
            address == null ->
                h.error = "The address looks wrong. Type it like backups.example.org:8443."
            !LinkRead.codeOk(h.code.trim().uppercase()) ->
                h.error = "The code is three groups of four letters and digits, like ABCD-EFGH-JKMN."
            !Regex("").matches(name) || name == "add" || name == "invite" ->
                h.error = "The name is 3 to 40 lowercase letters, digits or dashes."
            else -> {
                val code = h.code.trim().uppercase()
                val fp = if (confirmed) h.look?.fingerprint?.takeIf { Regex("").matches(it) }
                    else null
                if (confirmed && fp == null) {
                    h.error = "There is no fingerprint to confirm yet."
                } else {
                    h.busy = true; h.error = ""
                    try {
                        val ferry = if (fp != null) " --fingerprint '$fp'" else ""
                        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup source accept '$name' --address '$address' --code '$code'$ferry --link auto --json 2>&1\n", 150)
                        if (out.exit == 255) h.error = "Couldn't reach ${s.name} over SSH."
                        else {
                            val reply = LinkRead.accept(out.exit, out.out)
                            when {
                                reply.ok -> {
                                    h.done = "$name is added to ${s.name}. Its first backup starts within a few minutes."
                                    h.look = null; h.code = ""
                                    c.users.log(s, "Added the source $name")
                                    poll(s, force = true)
                                }
                                reply.errorCode == "confirm_fingerprint" && reply.install != null && !confirmed -> h.look = reply.install
                                else -> h.error = LinkRead.words(reply, "that address", s.name, name)
                            }
                        }
                    } finally {
                        h.busy = false
                    }
                }
            }
        }
    }

    /** Take a device off this backup server. This device is refused. */
    suspend fun removeDevice(s: Server, dev: BsDevice): String? {
        if (isThisDevice(s, dev)) return "This is the device you're using, so it stays."
        val id = dev.id.takeIf { Regex("").matches(it) } ?: return "That device's id looks wrong."
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup app revoke '$id' --json 2>&1\n", 60)
        val err = if (out.exit == 255) "Couldn't reach ${s.name} over SSH." else BackupServerRead.action(out.exit, out.out)
        poll(s, force = true)
        return err
    }


    /** What asks for a visit, keyed for dedupe: open alerts, sources whose backup is not ok, and
     *  failed restore drills. Paused sources and sources pending approval are left out. */
    internal fun problems(d: BsDoc): Map<String, Pair<String, String>> {
        val out = LinkedHashMap<String, Pair<String, String>>()
        d.alerts.forEach { out["${it.key}"] = ("A backup alert on %s" to it.text) }
        d.sources.forEach { src ->
            if (src.paused || src.pendingApproval) return@forEach
            if (!src.ok) {
                out["${src.name}:${src.state}"] = "${src.name} needs a look on %s" to
                    (src.note ?: "Its backup is ${src.state.lowercase()}.")
            }
            src.drill?.let { dr ->
                if (dr.result == "failed") {
                    out["${src.name}:${dr.atMs ?: 0}"] = "A restore drill failed on %s" to
                        "${src.name}: ${BackupServerRead.drillLine(dr, c.p.now())}."
                }
            }
        }
        return out
    }

    private fun deliver(s: Server, d: BsDoc) {
        val notices = problems(d)
        // The first read only records what was already broken, so a freshly paired backup server does
        // not shout backward.
        val seen = c.settings.bsSeen[s.id]?.toSet()
        if (c.settings.bsSeen[s.id] != notices.keys.toList().sorted()) {
            c.updateSettings(
                c.settings.copy(
                    bsSeen = c.settings.bsSeen + (s.id to notices.keys.toList().sorted()),
                ),
            )
        }
        if (seen == null || !c.settings.notifications) return
        if (AlertKind.BACKUP_LATE.key in c.settings.notifyOff) return
        notices.forEach { (key, note) ->
            if (key in seen) return@forEach
            if (!limiter.allow("${s.id}:$key", c.p.now())) return@forEach
            if (c.notices.hold(s.id)) return@forEach
            c.p.notifier.notify(
                note.first.replace("", s.name),
                note.second,
                "Open",
            ) {
                c.openSection(s, ServerSection.BACKUPS)
                c.bringToFront?.invoke()
            }
        }
    }

    // Health lights ----------------------------------------------------------------------------

    /** One light per source, then one for open alerts when there are any. */
    fun healthRows(s: Server): List<HealthRow> {
        val d = docs[s.id] ?: return emptyList()
        val now = c.p.now()
        val rows = ArrayList<HealthRow>()
        d.sources.forEach { src ->
            rows.add(HealthRow(
                "${src.name}",
                "Backups of ${src.name}",
                BackupServerRead.light(src),
                when {
                    src.paused -> "Paused · last backup ${BackupServerRead.age(src, now)}"
                    src.ok -> "Last backup ${BackupServerRead.age(src, now)}"
                    else -> src.note ?: "Last backup ${BackupServerRead.age(src, now)}"
                },
            ))
        }
        if (d.alerts.isNotEmpty()) {
            rows.add(HealthRow(
                "bs:alerts",
                "LibreBackup alerts",
                Light.WARN,
                if (d.alerts.size == 1) d.alerts.first().text else "${d.alerts.size} open alerts",
            ))
        }
        return rows
    }

    // Runbook actions: one per source ----------------------------------------------------------

    // Each action runs on the backup server, leaves its own sentence for the source, and then
    // asks again so that the row shows what really happened rather than what was meant.

    private fun plainName(name: String): Boolean = Regex("").matches(name)


    /** The shared body of every per-source action: check the name, refuse to stack a second one on
     *  the same source, run the verb, keep what came back, and ask again. [doing] is the sentence
     *  while it runs; [done] is kept when it went as asked. */
    private suspend fun act(s: Server, name: String, doing: String, verb: String, done: String): String? {
        if (!plainName(name)) return "That source name looks wrong."
        val k = "${s.id}:$name"
        working[k]?.let { return "Already ${it.trimEnd(*charArrayOf()).lowercase()}." }
        working[k] = doing
        results.remove(k)
        return try {
            val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S librebackup $verb '$name' --json 2>&1\n", 60)
            val err = if (out.exit == 255) "Couldn't reach ${s.name} over SSH."
                      else BackupServerRead.action(out.exit, out.out)
            results[k] = err ?: done
            err
        } finally {
            working.remove(k)
            poll(s, force = true)
        }
    }

    suspend fun backUpNow(s: Server, name: String) =
        act(s, name, "Asking for a backup…", verb = "backup", done = "Backup asked for. It starts within two minutes.")

    suspend fun runDrill(s: Server, name: String) =
        act(s, name, "Asking for a restore drill…", verb = "restore-test", done = "Restore drill asked for.")

    suspend fun setPaused(s: Server, name: String, paused: Boolean) =
        act(
            s, name,
            if (paused) "Pausing…" else "Resuming…",
            verb = if (paused) "pause" else "resume",
            done = if (paused) "Paused. Back up now still works." else "Resumed.",
        )

    private fun hostsOf(s: Server): Set<String> {
        val fromPaired = s.paired?.addresses.orEmpty().map { it.substringAfter("://").substringBefore('/').substringBeforeLast(':') }
        val viaVpn = c.settings.vpnDevices.flatMap { d ->
            d.peers.filter { it.serverId == s.id }.map { it.address.substringBefore('/') }
        }
        return (listOf(s.host) + fromPaired + viaVpn).filter { it.isNotBlank() }.toSet()
    }

    private fun flat(n: String): String = n.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }

    fun idOf(bs: Server): String? = bs.backupId ?: docs[bs.id]?.id

    fun linkedBackupServer(s: Server): Server? {
        val want = s.paired?.backupServerId?.takeUnless { it.isBlank() } ?: return null
        return backupServers().firstOrNull { idOf(it) == want }
    }

    /** Find the source on [d] that is [s]: by server id, by address, by name, and last by a single
     *  source whose name has [slug] as a word. */
    private fun match(d: BsDoc, s: Server, hosts: Set<String>, slug: String): BsSource? {
        s.paired?.serverId
            ?.let { pid -> d.sources.firstOrNull { it.serverId == pid }?.let { return it } }
        d.sources.firstOrNull { it.serverId == s.id }?.let { return it }
        d.sources.firstOrNull { it.address != null && it.address in hosts }?.let { return it }
        val flat = flat(s.name)
        if (flat.isNotEmpty()) d.sources.firstOrNull { flat(it.name) == flat }?.let { return it }
        d.sources.firstOrNull { it.name.equals(slug, true) || it.name.equals(s.name, true) }?.let { return it }
        // A word in a source's name is weak evidence, so it counts only when one source alone has it.
        if (slug.isBlank()) return null
        val word = slug.lowercase()
        return d.sources.singleOrNull { word in it.name.lowercase().split(*charArrayOf()) }
    }

    /** The source this [s] (an entry in the controller's list) backs up, across all backup servers,
     *  with the backup server that knows it. The linked backup server is asked first. */
    fun sourceFor(s: Server): Pair<Server, BsSource>? {
        val hosts = hostsOf(s)
        val slug = Encrypt.hostnameFor(s.name)
        val linked = linkedBackupServer(s)
        val order = listOfNotNull(linked) + backupServers().filter { it.id != linked?.id }
        for (bs in order) {
            val d = docs[bs.id] ?: continue
            match(d, s, hosts, slug)?.let { return bs to it }
        }
        return null
    }

    enum class UnlockKey {
        HAS,
        MISSING,
        NO_DROPBEAR,
    }

}
