package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.People
import org.zalvotix.admin.health.RevokeDoc
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/**
 * Names the server twice: once for the update, once for re-adding the device.
 */
fun updateForAdmin(server: String) =
    "$server needs updating before this device can get full access. " +
        "Update $server, then add the device again."

/**
 * People on a server: who can sign in, the devices they use, and the open
 * invites. Over SSH everything runs through the lp CLI; a paired admin
 * without an SSH login reads the people and handles invites through the
 * pairing API instead.
 */
class PeopleHub(private val c: Controller) {

    /* server id -> its people, in list order */
    val people: SnapshotStateMap<String, List<People.Person>> = mutableStateMapOf()
    val errors: SnapshotStateMap<String, String> = mutableStateMapOf()

    /* servers where sign-in for people is not set up */
    val noSignIn: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /* a load in flight: the screen must not say a list is empty before it knows */
    val busy: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** The last invite made, with the id of its server. */
    var invite by mutableStateOf<Pair<String, People.Invite>?>(null)

    /** Shows [v] as the open invite sheet; null closes it. */
    @JvmName("setInviteShown")
    fun setInvite(v: Pair<String, People.Invite>?) { invite = v }

    /* open invitations, so an unused one can be found again to cancel or share */
    val openInvites: SnapshotStateMap<String, List<People.OpenInvite>> = mutableStateMapOf()

    suspend fun loadInvites(s: Server) {
        if (c.demo) return
        if (!viaApi(s)) {
            val r = c.health.lp(s, arrayOf("people", "invite", "list", "--json"), 30)
            People.inviteList(r.out)?.let { setOpen(s, it) }
            return
        }
        val result = withContext(c.p.io) {
            c.pair.onServerPublic(s) { url, token, pin -> c.pair.api.inviteList(url, token, pin) }
        }
        // After not_panel the next call on this server goes through the CLI, and canInvite turns
        // false when there is no SSH login.
        if (routeMissing(result)) noRoutes.add(s.id)
        (result as? AppResult.Ok)?.value?.let { list ->
            setOpen(s, list.map {
                // The expiry is parsed into the same millisecond form the CLI path gives.
                People.OpenInvite(it.id, it.person, it.deviceName, Iso.parse(it.expiresAt))
            })
        }
    }

    /* An invite that left the server's list without being cancelled here or
     * running out was opened: say who joined. */
    private fun setOpen(s: Server, now: List<People.OpenInvite>) {
        // The previous list is the baseline: an id that was in it but is gone now, wasn't
        // cancelled here and hadn't expired (no expiry counts as not expired) is taken as opened.
        val before = openInvites[s.id] ?: emptyList()
        openInvites[s.id] = now
        val nowMs = c.p.now()
        before.filter { old ->
            now.none { it.id == old.id } && old.id !in cancelled &&
                old.expiresAtMs.let { it == null || it > nowMs }
        }.forEach { joined ->
            val name = people[s.id]?.firstOrNull { it.username == joined.person }?.name
                ?: joined.person.ifBlank { "Someone" }
            c.say("$name joined ${s.name}.")
            if (c.settings.notifications) {
                // A failing notifier must not stop the loop, so the remaining joins are still
                // reported.
                runCatching {
                    c.p.notifier.notify("$name joined", "They opened their invite to ${s.name}.")
                }
            }
        }
    }

    /** Something worth saying after an add: the last lines the CLI printed. */
    var said by mutableStateOf<String?>(null)

    /* servers whose panel answered that it has no such route */
    private val noRoutes = HashSet<String>()

    /** Servers whose invite list is being watched. */
    val watching = HashSet<String>()

    /** Invites cancelled from here: a later read of the list must not take
     *  them for invites someone opened. */
    private val cancelled = HashSet<String>()

    fun canInvite(s: Server): Boolean = c.hasSsh(s) || viaApi(s)

    internal fun viaApiPublic(s: Server): Boolean = viaApi(s)

    fun watch(s: Server) {
        watching.add(s.id)
    }

    /**
     * An SSH login always wins; the API is used only by a paired non-member admin, and never again
     * for a server once it answered not_panel.
     */
    private fun viaApi(s: Server): Boolean =
        !c.hasSsh(s) && s.paired?.let { it.isMember == false && it.role == "admin" } == true &&
            s.id !in noRoutes

    /* Only not_panel says the server lacks the route; any other error
     * says nothing about the server's release. */
    private fun routeMissing(result: AppResult<*>): Boolean =
        result is AppResult.Err && result.code == "not_panel"

    private fun apiError(s: Server, err: AppResult.Err): String = when {
        err.offline -> "Couldn't reach ${s.name}."
        err.code == "forbidden" -> "Your login on ${s.name} can't make invites. It needs access to People."
        else -> err.message
    }

    suspend fun load(s: Server) {
        if (c.demo) return
        if (viaApi(s)) {
            c.pair.loadAppPeople(s)
            c.pair.appPeople[s.id]?.let { list ->
                people[s.id] = list
                    .map {
                        People.Person(
                            username = it.username,
                            name = it.name ?: it.username,
                            email = null,
                            admin = it.role == "owner" || it.role == "admin",
                            disabled = false,
                            groups = emptyList(),
                            owner = it.role == "owner",
                        )
                    }
                    .sortedBy { it.username }
            }
            // The open invites come from the same paired server.
            loadInvites(s)
            return
        }
        // Cleared in finally, so a throwing lp call can't leave the screen waiting forever.
        busy[s.id] = true
        errors.remove(s.id)
        noSignIn.remove(s.id)
        try {
            val result = c.health.lp(s, arrayOf("people", "list", "--json"), 40)
            var list = People.list(result.out)
            val prose = People.signInOff(result.out)
            // No owner in the CLI's list: mark it from the app's own reading.
            if (list != null && list.none { it.owner }) {
                c.pair.loadAppPeople(s)
                list = People.withOwner(list, c.pair.appPeople[s.id])
            }
            when {
                // Sign-in not set up yet: say what is missing instead of
                // showing an empty list.
                prose && (list == null || list.isEmpty()) -> {
                    noSignIn[s.id] = true
                    people.remove(s.id)
                }
                result.out.contains("lp-no-cli") ->
                    errors[s.id] = "ZalvoTix isn't on ${s.name}."
                // 255 is the exit status ssh gives when it can't connect.
                result.exit == 255 ->
                    errors[s.id] = "Couldn't reach ${s.name} over SSH."
                list == null -> {
                    val old = result.out.lowercase().contains("not installed") ||
                        result.out.lowercase().contains("authelia")
                    errors[s.id] = if (old) "Sign-in for people isn't set up on ${s.name} yet."
                        else "Needs ZalvoTix 0.10.59 to list the people."
                }
                else -> {
                    // A readable list with the sign-in prose still shows the list, with the notice
                    // set alongside.
                    if (prose) noSignIn[s.id] = true
                    // One read for the whole server: which apps each person has.
                    val byUser = People.appsByPerson(
                        c.health.lp(s, arrayOf("people", "access", "status", "--json"), 40).out)
                    people[s.id] = list.map { p ->
                        val st = c.health.lp(s, arrayOf("people", "status", p.username, "--json"), 40)
                        People.Person(
                            username = p.username, name = p.name, email = p.email,
                            admin = p.admin, disabled = p.disabled, groups = p.groups,
                            apps = byUser?.get(p.username) ?: emptyList(),
                            devices = People.devices(st.out),
                            owner = p.owner)
                    }
                }
            }
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * 1 to 64 characters, and never starting with a dash, so the username can't be taken as a CLI
     * option.
     */
    private fun plainUser(u: String) = u.matches(Regex("[A-Za-z0-9_.][A-Za-z0-9_.-]{0,63}"))

    /** Invite someone, through the pairing API or the lp CLI. Returns what
     *  to tell the user, or null when the invite was made. */
    suspend fun invite(s: Server, user: String, deviceName: String = "", hours: Int? = null,
                       email: String = "", admin: Boolean = false): String? {
        if (!plainUser(user)) return "That isn't a usable username."
        if (email.isNotBlank() && !email.trim().matches(
                Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")))
            return "That isn't an email address."
        if (viaApi(s)) {
            // Emailing goes only through the CLI.
            if (email.isNotBlank())
                return "Emailing an invite needs an SSH login to ${s.name}."
            val result = withContext(c.p.io) {
                c.pair.onServerPublic(s) { url, token, pin ->
                    c.pair.api.inviteMake(url, token, user, deviceName, hours, pin, admin)
                }
            }
            if (routeMissing(result)) {
                noRoutes.add(s.id)
                return "${s.name} needs ZalvoTix 0.10.112 to make invites from this device."
            }
            return when (result) {
                is AppResult.Err -> if (admin && result.code == "not_admin_person")
                    invite(s, user, deviceName, hours, email, admin = false) else apiError(s, result)
                is AppResult.Ok -> if (admin && !result.value.isAdmin)
                    // The server ignored the admin flag, so the member's invite it made is
                    // cancelled rather than left open.
                    tooOldForAdmin(s, result.value) else null.also { addOpen(s, result.value, user) }
            }
        }
        val args = mutableListOf("people", "invite", user)
        // A device name that isn't plain is dropped rather than passed; the invite is still made.
        if (deviceName.isNotBlank() && LpCli.plain(deviceName)) { args += "--device-name"; args += deviceName }
        if (hours != null) { args += "--hours"; args += hours.toString() }
        if (email.isNotBlank()) { args += "--email"; args += email.trim() }
        if (admin) args += "--admin"
        args += "--json"
        val result = c.health.lp(s, args.toTypedArray(), 40)
        val made = People.invite(result.out)
        return when {
            result.exit == 255 -> "Couldn't reach ${s.name} over SSH."
            // Checked before the admin cases so a mail failure is reported as such.
            email.isNotBlank() && made == null && result.out.contains("isn't set up") ->
                "Mail isn't set up on ${s.name}, so the invite can't be emailed."
            // A server without a control panel makes no admin invites: make a plain one.
            admin && made == null && result.out.contains("no control panel") ->
                invite(s, user, deviceName, hours, email, admin = false)
            // Exit 2 or an unknown option means the CLI doesn't take --admin.
            admin && made == null && (result.exit == 2 || result.out.contains("Unknown option")) ->
                updateForAdmin(s.name)
            // An admin invite was asked for but the server made a member's.
            admin && made != null && !made.isAdmin -> tooOldForAdmin(s, made)
            made == null -> {
                if (result.exit == 2 || result.out.contains("Usage") || result.out.contains("Unknown"))
                    "Needs ZalvoTix 0.10.59."
                else result.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."
            }
            else -> {
                addOpen(s, made, user)
                null
            }
        }
    }

    /** The server made a member's invite where an admin's was asked for:
     *  cancel it and say the server needs updating. */
    private suspend fun tooOldForAdmin(s: Server, made: People.Invite): String {
        // A failed cancel is ignored; the update message is returned either way.
        runCatching { cancelInvite(s, made.id) }
        return updateForAdmin(s.name)
    }

    private fun addOpen(s: Server, inv: People.Invite, user: String) {
        invite = s.id to inv
        // The same id is replaced rather than listed twice.
        val collected = (openInvites[s.id] ?: emptyList())
            .filterNot { it.id == inv.id }
        openInvites[s.id] = collected + People.OpenInvite(
            id = inv.id,
            person = inv.person.ifBlank { user },
            deviceName = inv.deviceName,
            expiresAtMs = inv.expiresAtMs)
    }

    /** Cancel an open invitation. A code that is still listed still works,
     *  so when the server refuses, its list is read back: the row is only
     *  kept when the invite is still there or the list can't be read. */
    suspend fun cancelInvite(s: Server, id: String): String? {
        // An id outside 6 to 16 lowercase hex digits is never sent to the server; refused stays
        // null, so only the local row is dropped.
        val refused = if (!id.matches(Regex("[0-9a-f]{6,16}"))) null
        else if (!viaApi(s)) {
            val r = c.health.lp(s, arrayOf("people", "invite", "revoke", id), 30)
            when {
                r.exit == 0 -> null
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                else -> r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."
            }
        } else when (val r = withContext(c.p.io) {
            c.pair.onServerPublic(s) { url, token, pin -> c.pair.api.inviteRevoke(url, token, id, pin) }
        }) {
            is AppResult.Ok -> null
            is AppResult.Err -> r.message.ifBlank { "${s.name} did not cancel it." }
        }
        if (refused != null) {
            // null means the list could not be read, which is neither answer.
            val real = stillOpen(s, id)
            c.p.log("invite cancel on ${s.name}: '$refused'; the server's list ${when (real) {
                true -> "still has it"; false -> "no longer has it"; null -> "could not be read"
            }}")
            // True and null both keep the row, since an unread list can't prove the code is dead.
            if (real != false) return when (real) {
                true -> "The invite was NOT cancelled ($refused). It is still listed and its code still works."
                else -> "The invite was NOT cancelled ($refused). ${s.name}'s list of invites could not be read, so it isn't known whether its code still works."
            }
        }
        invite = null
        // Recorded before the row goes so that setOpen never announces this invite as opened by
        // someone.
        cancelled.add(id)
        openInvites[s.id]?.let { list -> openInvites[s.id] = list.filterNot { it.id == id } }
        return null
    }

    /* Is this invitation still listed on the server? null = the list could
       not be read. */
    private suspend fun stillOpen(s: Server, id: String): Boolean? {
        if (!viaApi(s)) {
            val r = c.health.lp(s, arrayOf("people", "invite", "list", "--json"), 30)
            // An unreadable list returns null from the function, not false.
            return (People.inviteList(r.out) ?: return null).any { it.id == id }
        }
        val result = withContext(c.p.io) {
            c.pair.onServerPublic(s) { url, token, pin -> c.pair.api.inviteList(url, token, pin) }
        }
        val open = (result as? AppResult.Ok)?.value ?: return null
        return open.any { it.id == id }
    }

    /** Add a person directly; what the CLI printed is kept in [said] */
    suspend fun add(s: Server, user: String, name: String, apps: String): String? {
        if (!plainUser(user)) return "Use letters, digits, dots, dashes and underscores for the username."
        val args = mutableListOf("people", "add", user)
        if (name.isNotBlank() && LpCli.quoted(name) != "''") args += LpCli.flagText("name", name)
        if (apps.isNotBlank() && LpCli.plain(apps)) args += "--apps=$apps"
        val r = c.health.lp(s, args.toTypedArray(), 180)
        if (r.exit == 0) {
            // the CLI's last lines, minus ANSI colour codes
            said = r.out.lineSequence()
                .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
                .filter { it.isNotBlank() }.toList().takeLast(6).joinToString("\n")
            c.users.log(s, "Added the person $user")
            load(s)
            return null
        }
        // say what the CLI said, then reload to tell whether the account exists
        val raw = r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
            ?: "${s.name} refused."
        people.remove(s.id)
        load(s)
        // Tri-state after the reload: null when the list couldn't be read, otherwise whether the
        // account exists.
        return raw + when (people[s.id]?.any { it.username == user }) {
            null -> " The list of people could not be read afterwards, so it isn't known whether $user was made."
            true -> " $user does exist on ${s.name} now, though: its password was not shown, so reset it from the person's page."
            false -> " No account was made."
        }
    }

    /** Remove a person */
    suspend fun remove(s: Server, user: String): String? {
        if (!plainUser(user)) return "That isn't a usable username."
        val r = c.health.lp(s, arrayOf("people", "remove", user), 180)
        if (r.exit == 0) {
            c.users.log(s, "Removed the person $user")
            load(s)
            return null
        }
        // reload before judging the error -- the remove may have
        // gone through, or not, and only the server can say which
        val raw = r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
            ?: "${s.name} refused."
        people.remove(s.id)
        load(s)
        // Same reading as in add: the reload decides whether the remove went through despite the
        // error.
        return raw + when (people[s.id]?.any { it.username == user }) {
            null -> " The list of people could not be read afterwards, so it isn't known whether $user is gone."
            true -> " $user is still on ${s.name}."
            false -> " $user is gone from ${s.name} though."
        }
    }

    var showDevice: String? = null

    var addDeviceNext: Boolean = false

    /* server id -> the devices registered to log in to it */
    val serverDevices: SnapshotStateMap<String, List<People.ServerDevice>> = mutableStateMapOf()

    /* why a server's devices could not be read, kept apart from an empty list */
    val devicesError: SnapshotStateMap<String, String> = mutableStateMapOf()

    suspend fun loadDevices(s: Server) {
        if (c.demo) return
        // the JSON may arrive on stdout or on stderr
        val r = c.health.lp(s, arrayOf("security", "device", "list", "--json"), 40)
        // stdout is tried first; stderr only when stdout gives no list.
        val keys = People.serverDevices(r.out) ?: People.serverDevices(r.err)
        if (keys != null) {
            serverDevices[s.id] = keys
            devicesError.remove(s.id)
        } else {
            // An unreadable list never clears the devices already shown; only the error is set.
            devicesError[s.id] = if (r.exit == 255) "Couldn't reach ${s.name} over SSH."
                else "Couldn't read ${s.name}'s devices."
        }
    }

    /**
     * Sign an app device out: first its access is retired with
     * `security revoke-device`, then the app device is revoked. What the
     * first step could not remove is reported even when the second succeeds.
     */
    suspend fun removeAppDevice(s: Server, appId: String): String? {
        // App device ids are d_ followed by exactly 8 lowercase hex digits.
        if (!Regex("d_[0-9a-f]{8}").matches(appId)) return "That isn't a usable device id."
        // Both the pairing record and the device list are checked for the device in use.
        if (s.paired?.deviceId == appId ||
            c.pair.devices[s.id]?.any { it.id == appId && it.current } == true)
            return "This is the device you're using. Remove it from another device."
        val retire = c.health.lp(
            s, arrayOf("security", "revoke-device", "--device-id", appId, "--yes", "--json"), 90)
        // The report is parsed before the app revoke, and the revoke runs whatever the first step
        // did.
        val report = RevokeDoc.parse(retire.out)
        val r = c.health.lp(s, arrayOf("app", "revoke", appId), 90)
        if (r.exit == 0) {
            c.users.log(s, "Removed the app device $appId")
            loadDevices(s)
            load(s)
            return if (report == null || !report.ok)
                // last_key: the server keeps the key because no other key could log in.
                if (report?.keyAction == "refused" && report?.keyRefused == "last_key")
                    "Signed out, but its SSH key stays: it is the last one that can log in to ${s.name}. Add another key first, then remove it again."
                else "Signed out, but part of its access on ${s.name} couldn't be removed. Try again."
            else null
        }
        val raw = r.out.lineSequence()
            .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
            .lastOrNull { it.isNotBlank() }.orEmpty()
        return when {
            // A missing CLI and an SSH failure both read as unreachable.
            r.out.contains("lp-no-cli") || r.exit == 255 ->
                "Couldn't reach ${s.name}."
            raw.contains("Unknown") || raw.contains("Usage") ->
                "${s.name} is too old to sign a device out from here. Update it first, then try again."
            // A device already gone counts as signed out: the lists are reloaded and no message is
            // returned.
            raw.contains("No such device") -> {
                // already gone: nothing left to sign out
                loadDevices(s); load(s); null
            }
            else -> raw.take(160).ifBlank { "${s.name} refused." }
        }
    }

    suspend fun removeDevice(s: Server, name: String): String? {
        if (!LpCli.plain(name)) return "That isn't a usable device name."
        val r = c.health.lp(s, arrayOf("security", "device", "remove", name), 90)
        if (r.exit != 0) return r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
            ?: "${s.name} refused."
        c.users.log(s, "Removed the device $name")
        load(s)
        return null
    }

    /** Set or clear a device's note. An empty note clears it. */
    suspend fun setNote(s: Server, name: String, note: String): String? {
        if (!LpCli.plain(name)) return "That isn't a usable device name."
        val args = mutableListOf("security", "device", "note", name)
        // The note is quoted and capped at 200 characters before it goes to the CLI.
        val quoted = LpCli.quoted(note, 200)
        // An empty note adds no argument, which is how the note is cleared.
        if (quoted != "''") args += quoted
        val r = c.health.lp(s, args.toTypedArray(), 60)
        if (r.exit != 0) {
            // an older server does not know the command
            return if (!r.out.contains("Unknown") && !r.out.contains("Usage"))
                r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."
            else "Notes need ZalvoTix 0.10.89 or newer on ${s.name}."
        }
        loadDevices(s)
        load(s)
        return null
    }
}
