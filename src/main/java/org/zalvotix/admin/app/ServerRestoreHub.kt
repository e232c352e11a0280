package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.model.MovePick
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.RestorePlace
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.ovh.Plan

/**
 * Brings a lost server back from its backups onto a new or existing server: the three-page
 * picker (which server, where its backups are, where it comes back) and the six-stage run
 * that [RestoreStage] names. Buying, catalogues, commands on the servers, check rows and DNS
 * writes go through the move hub's pieces.
 */
class ServerRestoreHub(private val c: Controller) {
    private val mv get() = c.serverMove

    // ---------------------------------------------------------------- the picker

    var page by mutableStateOf(RestorePage.PICK)
    var lost by mutableStateOf<Server?>(null)
        private set
    val lostServer: Server? get() = lost
    /** The backup keys LibreVault keeps for the lost server, or null when none are kept. */
    var keys by mutableStateOf<KeptKeys?>(null)
        private set
    var placeIndex by mutableStateOf(-1)
        private set
    var kind by mutableStateOf(RestoreKinds.STORAGE_BOX)
    val form = RestoreForm()
    var message by mutableStateOf("")
    var target by mutableStateOf<MoveTarget?>(null)
        private set
    // Whether the picker page was shown, so going back from the backups page returns to it.
    private var fromPicker = false

    val companies: List<MoveCompany> get() = mv.companies
    val choicesBusy: Boolean get() = mv.choicesBusy
    val boxLinked: Boolean get() = c.storageBoxes.connected

    // ---------------------------------------------------------------- the run

    var running by mutableStateOf(false)
        private set
    var stepNote by mutableStateOf("")
        private set
    internal val rows = mutableStateListOf<MoveRow>()
    val toFinish: Int get() = rows.count { it.tone == MoveTone.AMBER || it.tone == MoveTone.RED }
    var celebrate by mutableStateOf(false)
    var shownDone by mutableStateOf<String?>(null)
    // The lost server a wizard attempt marked as being restored.
    private var attempting: String? = null

    val restores: List<ServerRestore> get() = c.settings.serverRestores
    fun get(id: String) = restores.find { it.id == id }
    /** The restore that is running, or that failed. */
    fun active(): ServerRestore? = restores.find { it.state == "running" || it.state == "failed" }

    /** The stage being worked on: stage counts finished stages, so stage 0 is MAKE. */
    fun stepOf(r: ServerRestore): RestoreStage? =
        if (r.state == "done") null else RestoreStage.values().firstOrNull { it.n == r.stage + 1 }

    @JvmName("setShownDoneFor")
    fun setShownDone(id: String?) { shownDone = id }

    fun restoredWords() =
        if (toFinish == 0) "Restored! Everything works"
        else "Restored! ${plural(toFinish, "thing")} to finish"

    private fun put(r: ServerRestore): ServerRestore {
        c.updateSettings(c.settings.copy(serverRestores = c.settings.serverRestores.filter { it.id != r.id } + r))
        return r
    }

    private fun drop(id: String) {
        c.updateSettings(c.settings.copy(serverRestores = c.settings.serverRestores.filter { it.id != id }))
        c.p.secrets.delete(secretId(id))
    }

    private fun server(id: String?): Server? = if (id == null) null else c.servers.firstOrNull { it.id == id }

    // ---------------------------------------------------------------- which server is lost

    /** Servers that stopped answering and have not been restored already. */
    fun lostCandidates(): List<Server> = c.servers.filter { s ->
        c.reach[s.id] == Reach.UNREACHABLE && !c.backupServers.isBackupServer(s) &&
            restores.none { it.lostId == s.id && it.state == "done" }
    }

    val hasLostServers: Boolean get() = lostCandidates().isNotEmpty()

    fun canRestore(s: Server): Boolean = active() == null && lostCandidates().any { it.id == s.id }

    /** Opens the restore of this server at the backups page, unless another restore is under way. */
    fun open(s: Server) {
        val other = active()
        if (other != null && other.lostId != s.id) {
            message = "Another restore is under way. Finish it first."
            c.screen = Screen.RestoreServer(other.lostId)
            return
        }
        reset()
        fromPicker = false
        pickLost(s)
        c.screen = Screen.RestoreServer(s.id)
    }

    /** Opens the restore at the page that asks which server is lost. */
    fun openPicker() {
        reset()
        fromPicker = true
        c.screen = Screen.RestoreServer()
    }

    fun pickLost(s: Server) {
        lost = s
        message = ""
        target = null
        form.clear()
        keys = c.backupKeys.read(s.id)
        val first = keys?.places()?.firstOrNull()
        if (first != null) pickPlace(first) else placeIndex = -1
        page = RestorePage.WHERE
    }

    fun pickPlace(place: KeptPlace) {
        placeIndex = place.index
        kind = RestoreKinds.of(place.type, place.host)
        message = ""
    }

    /** One page back; false when there is no earlier page. */
    fun back(): Boolean {
        message = ""
        return when (page) {
            RestorePage.NEW -> { page = RestorePage.WHERE; true }
            RestorePage.WHERE -> if (fromPicker) { page = RestorePage.PICK; true } else false
            RestorePage.PICK -> false
        }
    }

    /** Clears the picker, typed passwords included. */
    fun reset() {
        page = RestorePage.PICK
        lost = null
        keys = null
        placeIndex = -1
        kind = RestoreKinds.STORAGE_BOX
        form.clear()
        target = null
        message = ""
    }

    /** The restore screen is left. */
    fun leave() {
        reset()
        fromPicker = false
    }

    // ---------------------------------------------------------------- where the backups are

    /** The Storage Box login kept for the lost server, as the Storage Box hub saved it. */
    private fun boxLogin(s: Server): JsonObject? = runCatching {
        c.companyKeys.get("storagebox:" + s.id)?.let { appJson.parseToJsonElement(it) as? JsonObject }
    }.getOrNull()

    /** Why the backups can't be used as given, or null when they can. */
    fun placeProblem(): String? {
        val s = lost ?: return "Pick the lost server first."
        keys?.let { k ->
            return if (k.places().none { it.index == placeIndex }) "Pick where the backups are kept." else null
        }
        when (kind) {
            RestoreKinds.BACKUP_SERVER -> return "A Backup Server's backups are restored from the Backup Server itself. Pick a Storage Box or any SFTP server."
            RestoreKinds.STORAGE_BOX -> {
                if (!boxLinked) return "Link your Hetzner Storage Box account first."
                if (boxLogin(s) == null) return "No Storage Box login is kept for ${s.name}. Pick Any SFTP server and type it in."
            }
            else -> {
                if (form.host.isBlank()) return "Type the SFTP server's address."
                if (form.port.toIntOrNull() !in 1..65535) return "The port is a number from 1 to 65535."
                if (form.user.isBlank()) return "Type the user name."
                if (form.loginPassword.isBlank()) return "Type the login password."
                if (!RestoreKinds.safe(form.host) || !RestoreKinds.safe(form.user) || !RestoreKinds.safe(form.path))
                    return "The address, user or folder has a character this app can't pass on."
            }
        }
        if (form.backupPassword.isBlank()) return "Type the password the backups were made with."
        return null
    }

    /** The place as the restore records it (no secrets). */
    private fun placeOf(s: Server): RestorePlace {
        keys?.let { k ->
            val p = k.places().first { it.index == placeIndex }
            return RestorePlace(kind, p.index, p.name, p.host)
        }
        return when (kind) {
            RestoreKinds.STORAGE_BOX -> {
                val login = boxLogin(s)
                val sub = c.storageBoxes.links[s.id]?.sub
                RestorePlace(kind, -1, sub?.name ?: "", MoveCli.str(login, "host"), MoveCli.str(login, "port"),
                    MoveCli.str(login, "username"), MoveCli.str(login, "home"), sub?.boxId ?: 0, sub?.id ?: 0)
            }
            else -> RestorePlace(kind, -1, form.host, form.host, form.port, form.user, form.path)
        }
    }

    /** The document the new server opens the backups with, secrets included. */
    private fun placeDoc(s: Server): JsonObject {
        keys?.let { k ->
            return buildJsonObject {
                put("from", "kept")
                put("items", buildJsonArray {
                    for (i in k.itemsOf(placeIndex)) add(buildJsonObject {
                        put("id", i.id)
                        put("secret", i.secret)
                        put("fields", buildJsonObject { for ((f, v) in i.fields) put(f, v) })
                    })
                })
            }
        }
        val login = if (kind == RestoreKinds.STORAGE_BOX) boxLogin(s) else null
        return buildJsonObject {
            put("from", "typed")
            put("type", "")
            put("ssh_host", login?.let { MoveCli.str(it, "host") } ?: form.host)
            put("ssh_port", login?.let { MoveCli.str(it, "port") } ?: form.port)
            put("ssh_user", login?.let { MoveCli.str(it, "username") } ?: form.user)
            put("ssh_path", login?.let { MoveCli.str(it, "home").ifBlank { "/zalvotix" } } ?: form.path)
            put("ssh_auth", "password")
            put("ssh_pass", login?.let { MoveCli.str(it, "password") } ?: form.loginPassword)
            put("repo_password", form.backupPassword)
        }
    }

    private fun secretId(id: String) = "restore:$id"

    // ---------------------------------------------------------------- where it comes back

    fun loadChoices() = mv.loadChoices()

    /** The plan to offer first: one with 8 GB of memory or more, else the first in stock that holds it. */
    fun recommended(co: MoveCompany): Plan? {
        val fits = co.plans.filter { it.fits }
        val ok = fits.filterNot { it.places.isEmpty() }
        return ok.firstOrNull { it.ramGb >= 8 } ?: ok.firstOrNull() ?: fits.firstOrNull()
    }

    fun pick(co: MoveCompany, p: Plan) {
        val pk = c.serverMove.pickOf(co, p) ?: return
        message = ""
        target = MoveTarget.New(pk)
    }

    @JvmName("setTargetPicked")
    fun setTarget(t: MoveTarget?) {
        message = ""
        target = t
    }

    /** Servers the lost one can come back onto. */
    fun candidates(): List<Server> = lost?.let { mv.candidates(it) }.orEmpty()

    /**
     * Starts the restore onto the chosen target. With [again], a failed restore of the same lost
     * server carries on instead of a new one starting.
     */
    fun start(again: Boolean): Boolean {
        val s = lost ?: return false
        if (again) {
            val failed = active()?.takeIf { it.lostId == s.id && it.state == "failed" }
            if (failed != null) { tryAgain(failed.id); return true }
        }
        val t = target ?: run { message = "Pick where ${s.name} comes back."; return false }
        if (running || active() != null) { message = "A restore is already under way."; return false }
        if (t is MoveTarget.Rented) {
            message = "Add the rented server first, then pick it under \"One of your servers\"."
            return false
        }
        placeProblem()?.let { message = it; return false }
        val id = "rs" + newId()
        c.p.secrets.put(secretId(id), placeDoc(s).toString())
        put(ServerRestore(
            id = id,
            lostId = s.id,
            bId = (t as? MoveTarget.Existing)?.serverId,
            name = s.name,
            newServer = t is MoveTarget.New,
            pick = (t as? MoveTarget.New)?.pick,
            place = placeOf(s),
            startedAt = c.p.now().toLong(),
            locationIdx = placeIndex,
            oldHost = mv.hostOf(s),
            oldName = "Old " + s.name,
        ))
        // The typed passwords now live only in the restore's secret.
        form.clear()
        message = ""
        rows.clear()
        celebrate = false
        launchRun(id)
        return true
    }

    /** Re-attach to a restore that should be running. */
    fun resume(id: String) {
        val r = get(id) ?: return
        if (!running && r.state == "running") launchRun(id)
    }

    fun tryAgain(id: String) {
        val r = get(id) ?: return
        if (r.state == "failed" && !running) launchRun(id)
    }

    /** The backups hold several servers; [host] is the one that was lost. */
    fun chooseHost(id: String, host: String) {
        val r = get(id) ?: return
        if (running || host !in r.hosts) return
        put(r.copy(hostTag = host, hosts = emptyList()))
        tryAgain(id)
    }

    /** Gives up a failed restore. A server it already bought is kept. */
    fun cancel(id: String) {
        if (running) return
        drop(id)
    }

    /** Removes the lost server from the app; the server itself is not touched. */
    fun removeLost(id: String) {
        val r = get(id) ?: return
        server(r.lostId)?.let { c.remove(it) }
    }

    /** Removes the kept lost server and forgets the finished restore. */
    fun deleteOld(id: String) {
        val r = get(id) ?: return
        server(r.lostId)?.let { c.remove(it) }
        drop(id)
        if (shownDone == id) shownDone = null
    }

    /** The wizard's restore is pressed: the lost server is marked as being restored. */
    fun beginAttempt() {
        val s = lost ?: return
        message = ""
        rows.clear()
        celebrate = false
        attempting = s.id
        c.systemJobs[s.id] = "Restoring"
    }

    /** Takes off the mark [beginAttempt] put on the lost server. */
    fun revertStripping() {
        attempting?.let { c.systemJobs.remove(it) }
        attempting = null
    }

    private fun launchRun(id: String) {
        running = true
        c.scope.launch { drive(id) }
    }

    // ---------------------------------------------------------------- the stages

    private class Stop(val step: RestoreStage, val text: String) : Exception(text)

    private fun say(r: ServerRestore, text: String) {
        stepNote = text
        server(r.lostId)?.let { c.jobNote(it, "restore", "Restoring " + r.name, text, true) }
    }

    private fun note(r: ServerRestore, title: String, body: String, ok: Boolean) {
        server(r.lostId)?.let {
            c.jobNote(it, "restore", title, body, false)
            c.activity.appTaskEnded(it, title, ok)
        }
    }

    private fun bump(r: ServerRestore, n: Int): ServerRestore {
        val now = get(r.id) ?: r
        return put(now.copy(stage = maxOf(now.stage, n)))
    }

    private suspend fun drive(id: String) {
        val r0 = get(id) ?: run { running = false; return }
        val hold = c.p.keepAlive.hold("Restoring " + r0.name, "Starting")
        try {
            if (r0.state == "failed") put(r0.copy(state = "running", failStep = 0, failText = ""))
            var r = make(get(id) ?: r0)
            r = setup(r)
            r = connect(r)
            r = bring(r)
            r = switch(r)
            check(r)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Stop) {
            get(id)?.let {
                put(it.copy(state = "failed", failStep = e.step.n, failText = e.text))
                note(it, "Restoring ${it.name} stopped", e.text, false)
            }
        } catch (e: Exception) {
            get(id)?.let {
                val step = stepOf(it) ?: RestoreStage.CHECK
                put(it.copy(state = "failed", failStep = step.n,
                    failText = "Something went wrong (" + e::class.simpleName + ")."))
                note(it, "Restoring ${it.name} stopped", "Something went wrong.", false)
            }
        } finally {
            running = false
            stepNote = ""
            hold.close()
        }
    }

    /** Stage 1: buy and set up the new server, through the move hub's provisioner. */
    private suspend fun make(r0: ServerRestore): ServerRestore {
        var r = r0
        if (r.stage >= RestoreStage.MAKE.n) return r
        if (!r.newServer || server(r.bId)?.runsZalvoTix == true) return bump(r, RestoreStage.MAKE.n)
        val hooks = object : MoveHooks {
            override fun say(text: String) = this@ServerRestoreHub.say(r, text)
            override fun purchasing() { r = put((get(r.id) ?: r).copy(purchased = true)) }
            override fun adopted(serverId: String) { r = put((get(r.id) ?: r).copy(bId = serverId)) }
        }
        val asMove = ServerMove(id = r.id, aId = r.lostId, bId = r.bId, name = r.name, newServer = true,
            pick = r.pick, purchased = r.purchased)
        val sid = try {
            mv.provisioner.make(asMove, hooks)
        } catch (f: MoveFailure) {
            throw Stop(RestoreStage.MAKE, f.text)
        } ?: throw Stop(RestoreStage.MAKE, "The new server was not found.")
        r = get(r.id) ?: r
        if (r.bId != sid) r = put(r.copy(bId = sid))
        return bump(r, RestoreStage.MAKE.n)
    }

    private fun target(r: ServerRestore, step: RestoreStage): Server =
        server(r.bId) ?: throw Stop(step, "The new server is not in the app any more.")

    /** Stage 2: ZalvoTix on the new server can restore. */
    private suspend fun setup(r: ServerRestore): ServerRestore {
        if (r.stage >= RestoreStage.SETUP.n) return r
        val b = target(r, RestoreStage.SETUP)
        say(r, RestoreStage.SETUP.doing)
        val probe = mv.cmd(b, listOf("restore", "status", "--json"), 60)
        if (probe.noCli) throw Stop(RestoreStage.SETUP, "ZalvoTix is not on ${b.name} yet. Install it there, then try again.")
        if (probe.dropped) throw Stop(RestoreStage.SETUP, "${b.name} did not answer. Try again.")
        if (!probe.ok) throw Stop(RestoreStage.SETUP, "ZalvoTix on ${b.name} is too old to restore. Update it, then try again.")
        return bump(r, RestoreStage.SETUP.n)
    }

    /** Stage 3: the new server opens the backups and says which servers and apps they hold. */
    private suspend fun connect(r0: ServerRestore): ServerRestore {
        var r = r0
        if (r.stage >= RestoreStage.CONNECT.n) return r
        val b = target(r, RestoreStage.CONNECT)
        say(r, RestoreStage.CONNECT.doing)
        val doc = c.p.secrets.get(secretId(r.id))
            ?: throw Stop(RestoreStage.CONNECT, "The backup details were not kept. Cancel, then start the restore again.")
        val out = mv.cmd(b, listOf("restore", "open", "--json"), 600, doc)
        if (!out.ok) throw Stop(RestoreStage.CONNECT, MoveCli.error(out.obj, "${b.name} could not open the backups."))
        val hosts = MoveCli.strings(out.obj, "hosts")
        if (hosts.isEmpty()) throw Stop(RestoreStage.CONNECT, "The backups hold no server yet.")
        val lost = server(r.lostId)
        val tag = r.hostTag.takeIf { it in hosts }
            ?: hosts.singleOrNull()
            ?: hosts.firstOrNull { h -> h == r.name || lost != null && (h == lost.host || h == r.oldHost) }
        if (tag == null) {
            put((get(r.id) ?: r).copy(hosts = hosts))
            throw Stop(RestoreStage.CONNECT, "The backups hold more than one server. Pick the one that was ${r.name}.")
        }
        val place = MoveCli.long(out.obj, "location").toInt().takeIf { it >= 0 } ?: r.locationIdx
        r = put((get(r.id) ?: r).copy(
            hostTag = tag,
            hosts = emptyList(),
            locationIdx = place,
            keysUsed = r.place?.index?.let { it >= 0 } == true,
            appsTotal = MoveCli.strings(out.obj, "apps").size,
            newest = MoveCli.str(out.obj, "newest"),
        ))
        return bump(r, RestoreStage.CONNECT.n)
    }

    /** Stage 4: settings, apps and files come back from the newest backup of that server. */
    private suspend fun bring(r0: ServerRestore): ServerRestore {
        var r = r0
        if (r.stage >= RestoreStage.RESTORE.n) return r
        val b = target(r, RestoreStage.RESTORE)
        say(r, RestoreStage.RESTORE.doing)
        val out = mv.cmd(b, listOf("restore", "apply", "--location", r.locationIdx.toString(), "--host", r.hostTag, "--json"), 21600)
        if (!out.ok) {
            val failed = MoveCli.strings(out.obj, "failed")
            throw Stop(RestoreStage.RESTORE,
                if (failed.isNotEmpty()) failed.joinToString(", ") + " did not come back on ${b.name}."
                else MoveCli.error(out.obj, "${b.name} did not finish bringing the backups back."))
        }
        val restored = MoveCli.long(out.obj, "restored").toInt()
        r = put((get(r.id) ?: r).copy(applied = true, appsDone = restored,
            appsTotal = maxOf(r.appsTotal, restored), bytesDone = MoveCli.long(out.obj, "bytes"),
            bytesTotal = MoveCli.long(out.obj, "bytes")))
        return bump(r, RestoreStage.RESTORE.n)
    }

    /** Stage 5: web addresses point at the new server, which takes the lost one's name. */
    private suspend fun switch(r0: ServerRestore): ServerRestore {
        var r = r0
        if (r.stage >= RestoreStage.SWITCH.n) return r
        val b = target(r, RestoreStage.SWITCH)
        val lost = server(r.lostId)
        say(r, RestoreStage.SWITCH.doing)
        if (!r.dnsDone && lost != null) {
            val oldIp = c.dnsWanted.ipOf(lost)
            val newIp = c.dnsWanted.ipOf(b) ?: b.host.ifBlank { null }
                ?: throw Stop(RestoreStage.SWITCH, "The new server's address is not known yet. Try again in a minute.")
            val manual = ArrayList<String>()
            mv.dns.ready()
            for ((domain, wanted) in c.dnsWanted.wanted(lost)) {
                val edits = wanted.filter { it.type == "A" && (oldIp == null || oldIp in it.values) }
                    .map { Edit(it.name, "A", EditMode.SET, 300, listOf(newIp), true) }
                if (edits.isEmpty()) continue
                if (!mv.dns.canEdit(domain)) {
                    for (e in edits) manual += "$domain \u00b7 ${e.name} A $newIp"
                    continue
                }
                c.p.log("restore: $domain: " + mv.dns.write(domain, edits, "Restore ${r.name} on ${b.name}"))
            }
            r = put((get(r.id) ?: r).copy(dnsDone = true, oldHost = oldIp ?: r.oldHost, newHost = newIp, dnsManual = manual))
        }
        if (!r.devicesDone && lost != null) {
            // Devices that dialled the lost server dial the new one, which brought back its keys.
            val e = mv.cmd(b, listOf("move", "endpoints", "--json"), 120)
            val vpn = MoveCli.obj(e.obj, "vpn")
            val newEndpoint = MoveCli.str(vpn, "newEndpoint").ifBlank { null }
            val owner = r.newHost.ifBlank { mv.hostOf(b) }
            var changed = false
            val devices = c.settings.vpnDevices.map { d ->
                d.copy(peers = d.peers.map { p ->
                    if (p.serverId != lost.id) return@map p
                    changed = true
                    val dial = p.endpoint?.let { newEndpoint ?: "$owner:" + it.substringAfterLast(':', "") }
                    p.copy(serverId = b.id, endpoint = dial)
                })
            }
            if (changed) c.updateSettings(c.settings.copy(vpnDevices = devices))
            r = put((get(r.id) ?: r).copy(devicesDone = true,
                oldEndpoint = MoveCli.str(vpn, "oldEndpoint"), newEndpoint = newEndpoint.orEmpty()))
        }
        if (!r.entriesSwapped) {
            // The new server takes the lost one's name; the lost one is kept under its old name.
            lost?.let { c.upsert(it.copy(name = r.oldName.ifBlank { "Old " + r.name })) }
            server(r.bId)?.let { c.upsert(it.copy(name = r.name)) }
            r = put((get(r.id) ?: r).copy(entriesSwapped = true))
        }
        return bump(r, RestoreStage.SWITCH.n)
    }

    /** Stage 6: every app is checked on the new server, and the restore is done. */
    private suspend fun check(r0: ServerRestore) {
        val b = target(r0, RestoreStage.CHECK)
        say(r0, RestoreStage.CHECK.doing)
        val out = mv.cmd(b, listOf("restore", "verify", "--json"), 300)
        val items = MoveCli.list(out.obj, "items")
        if (out.obj == null || items.isEmpty())
            throw Stop(RestoreStage.CHECK, MoveCli.error(out.obj, b.name + " did not say how the check went."))
        rows.clear()
        items.mapTo(rows) { mv.rowOf(it) }
        val red = rows.filter { it.tone == MoveTone.RED }
        if (red.isNotEmpty())
            throw Stop(RestoreStage.CHECK, red.joinToString(", ") { it.title } +
                " ${if (red.size == 1) "needs" else "need"} a look on ${b.name}.")
        val r = put((get(r0.id) ?: r0).copy(verified = true, stage = RestoreStage.CHECK.n, state = "done"))
        c.p.secrets.delete(secretId(r.id))
        celebrate = true
        note(r, "Restored ${r.name}", restoredWords(), true)
    }
}
