package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ui.AppNames

/**
 * Invite a person.
 *
 * It makes the person AND the invite in one go: it runs the box's own
 * people command ("people add <user> --name --apps --admin") and then
 * makes the invite. On a backup server it adds an admin and makes a
 * device link instead.
 */
class InviteWizard(private val c: Controller) {

    companion object {
        // Server housekeeping apps, left out of the everyday grant.
        val INFRA: Set<String> = setOf("authelia", "traefik", "portainer", "adguard", "adguardhome", "pihole",
            "wireguard", "wg-easy", "wgeasy", "crowdsec", "uptimekuma", "uptime-kuma", "grafana", "prometheus", "netdata",
            "dozzle", "glances", "watchtower", "librebackup", "backupsink", "zalvotix", "cloudflared", "dockge",
            "cadvisor", "node-exporter", "loki", "alertmanager", "ntfy")

        fun isVault(id: String): Boolean = id == "librevault" || id.startsWith("librevault_")

        // Everything the user typed is turned into a shape a command accepts:
        // lower-case ASCII letters and digits, joined by single dashes.
        fun username(name: String): String = name.trim().lowercase()
            .map { if (it.isLetterOrDigit() && it.code < 128) it else '-' }.joinToString("")
            .replace(Regex("-+"), "-").trim('-').take(32)

        // The name is shown to people, so only tidy it up. Keep the letters they
        // typed.
        fun display(name: String): String =
            name.trim().replace(Regex("\\s+"), " ").take(40)

        fun displayWord(name: String): String? {
            val s = display(name)
            if (s.isEmpty() || !LpCli.plainValue(s)) return null
            return s
        }

        // Internal app names come back from the box and are shown as words.
        private fun pretty(app: String): String = AppNames.of(app)
    }

    var step by mutableStateOf(1)

    // Everything else is about a person doing things, not the box keeping
    // itself alive. This is the sensible everyday grant.
    fun everyday(s: Server): List<InviteApp> = apps(s).filter { it.id !in INFRA }

    fun backupInvite(s: Server) = (s.paired == null || !s.paired.isMember) &&
        c.backupServers.isBackupServer(s) && c.hasSsh(s)

    // A ZalvoTix or paired server that this device may invite on, unless it is only a member there.
    fun canInvite(s: Server) = (s.paired == null || !s.paired.isMember) && (s.runsZalvoTix == true ||
        s.paired != null) && c.peopleHub.canInvite(s)

    val forBackup: Boolean
        get() {
            val s = server
            return s != null && backupInvite(s)
        }

    /** Who can get an invite: the servers that can invite people, then the backup servers. */
    fun servers(): List<Server> = c.servers.filter { canInvite(it) } +
        c.servers.filter { backupInvite(it) }

    /**
     * With no matching serverId, a single candidate is chosen automatically. With several
     * candidates the result stays null until one is picked.
     */
    val server: Server? get() = c.servers.find { it.id == serverId } ?: servers().singleOrNull()

    /** Only worth asking where when there is more than one place. */
    val asksServer: Boolean get() = servers().size > 1

    var serverId by mutableStateOf<String?>(null)

    var name by mutableStateOf("")

    // The everyday set is the default.
    var choice by mutableStateOf(InviteChoice.EVERYDAY)

    val picked = mutableStateListOf<String>()

    var phase by mutableStateOf(Phase.ASK); private set

    var error by mutableStateOf<String?>(null); private set
    var invite by mutableStateOf<People.Invite?>(null); private set

    val steps = mutableStateListOf<TaskStep>()
    val currentStep: String? get() = steps.lastOrNull { it.state == JobStep.ACTIVE }?.label

    // Opens the page fresh, on the preferred server when it can take an invite.
    fun start(preferred: Server? = null) {
        reset()
        // The preferred server is used only when it can invite. Otherwise the first candidate is
        // used, or null when there are none.
        serverId = preferred?.takeIf { canInvite(it) || backupInvite(it) }?.id ?: servers().firstOrNull()?.id
        c.go(Screen.Invite)
    }

    fun reset() {
        step = 1; name = ""; serverId = null; choice = InviteChoice.EVERYDAY; picked.clear(); phase = Phase.ASK; error = null; invite = null; backupLink = null; steps.clear()
    }

    // The apps this person can be given on the box, without duplicates.
    // It reads `tiles` first and falls back to `apps`, the raw app set
    // straight off the box.
    fun apps(s: Server): List<InviteApp> {
        val tiles = c.pair.tiles[s.id].orEmpty()
        val list = if (tiles.isNotEmpty()) tiles.map { InviteApp(it.app, it.title.ifBlank { pretty(it.app) }) }
                   else s.apps.orEmpty().map { InviteApp(it, pretty(it)) }
        return list.distinctBy { it.id }
    }

    // The vault apps, which come with every pick.
    fun vault(s: Server): List<InviteApp> = apps(s).filter { isVault(it.id) }

    fun given(s: Server): List<InviteApp> = when (choice) {
        InviteChoice.EVERYDAY -> everyday(s)
        InviteChoice.EVERYTHING, InviteChoice.ADMIN -> apps(s)
        // What they picked, plus the vault apps.
        InviteChoice.PICK -> apps(s).filter { it.id in picked || isVault(it.id) }
    }

    /**
     * For example, "  Ann  Lee!" becomes "ann-lee". A name with no ASCII letters or digits, such
     * as "!!!", gives an empty username and is refused.
     */
    val nameOk get() = username(name).isNotEmpty()

    /**
     * && binds tighter than ||, so this is true on every page but the first. On the first page it
     * needs a usable name and a resolved server.
     */
    fun canNext(): Boolean = step != 1 || nameOk && server != null

    fun canMake(): Boolean {
        val s = server ?: return false
        // A backup server adds an admin, so only the name has to be valid.
        if (backupInvite(s)) return c.backupServers.personNameOk(name)
        // The PICK result always includes the vault apps, so a box with a vault passes even when
        // nothing is ticked.
        return nameOk &&
            // "Let them use just the ones I pick", with none ticked, is
            // not a choice we can serve, unless the box has no apps at all.
            (choice != InviteChoice.PICK || given(s).isNotEmpty() || apps(s).isEmpty())
    }

    /** From the name page to the apps page. */
    fun next() {
        if (step == 1 && canNext()) step = 2
    }

    /** One page back; true when the back press was handled here. */
    fun back(): Boolean = when {
        // While it is working the back press is swallowed.
        phase == Phase.WORKING -> true
        step > 1 -> {
            step -= 1
            // Leaving the result page returns the wizard to asking, which clears a failure or a
            // finished invite.
            if (step < 3) { phase = Phase.ASK; error = null }
            true
        }
        else -> false
    }

    fun toggle(app: String) {
        if (app in picked) picked.remove(app) else picked.add(app)
    }

    // The device link made for a new backup server admin.
    var backupLink by mutableStateOf<BackupServerHub.DeviceLink?>(null); private set

    /** Makes the person and the invite, or on a backup server an admin and a device link. */
    suspend fun make() {
        val s = server ?: return
        if (phase == Phase.WORKING || !canMake()) return
        // Step 3 is the progress and result page.
        phase = Phase.WORKING; error = null; invite = null; backupLink = null; steps.clear(); step = 3
        val user = username(name)
        fun begin(label: String) {
            // Closes the step still running before opening the next one, so only one step is ever
            // ACTIVE.
            steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
            steps.add(TaskStep(label).apply { state = JobStep.ACTIVE; startedAt = c.p.now() })
        }
        // Marks only the active step as failed. Steps that already finished stay DONE.
        fun fail(msg: String) { steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.FAILED }; error = msg; phase = Phase.FAILED }
        // A backup server never goes through the people hub or the login setup below.
        if (backupInvite(s)) { makeForBackup(s, ::begin, ::fail); return }
        // A crash on the way is a failed job, not one that is still working.
        try {
        val hub = c.peopleHub
        hub.load(s)
        // The whole idea of this wizard is one sign-in for everything, so without
        // it there is nothing to invite them onto. Turn it on here.
        if (hub.noSignIn[s.id] == true) {
            begin("Setting up one login for your apps")
            c.installAppQuiet(s, "authelia")?.let { fail(it); return }
            hub.load(s)
            // The state is read again after installing, because a successful install does not
            // prove the login is running yet.
            if (hub.noSignIn[s.id] == true)
                return fail("The login for your apps didn't finish setting up on ${s.name}. Try again in a minute.")
        }
        // Do not create somebody who is already there, and make nothing
        // while the list of people could not be read (except in the demo).
        val onBox = hub.people[s.id] ?: if (c.demo) emptyList() else return fail("Couldn't read who already has an account on ${s.name}, so nothing was made. Check the connection and try again.")
        onBox.firstOrNull { it.username == user }?.let {
            val who = it.name.ifBlank { it.username }
            return fail("$who ($user) already has an account on ${s.name}: " +
                (if (it.admin) "an administrator" else "a member") +
                (if (it.apps.isNotEmpty()) ", with ${it.apps.joinToString(", ")}" else "") +
                ". Nothing was changed. Invite them from the People page, or use a different name for a new person.")
        }
        begin("Making ${display(name)}'s account")
        addPerson(s, user)?.let { return fail(it) }
        begin("Making the invite")
        val err = hub.invite(s, user, "")
        // hub.invite holds a pair of server id and invite, so an invite left there for another
        // server is not taken as this one.
        val made = hub.invite?.takeIf { it.first == s.id }?.second
        if (err == null && made != null) {
            invite = made
            // No further begin() runs after this, so the last step is closed here.
            steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
            hub.watch(s); phase = Phase.READY
        } else fail(err ?: "${s.name} didn't make the invite.")
        } catch (t: Exception) { fail("Stopped (${t::class.simpleName}).") }
    }

    // On a backup server this adds an admin and makes the link for the device they enrol.
    private suspend fun makeForBackup(s: Server, begin: (String) -> Unit, fail: (String) -> Unit) {
        val bs = c.backupServers; val who = display(name) // The backup server's people are matched by display name, not username.
        try {
        // Refreshes the list before the duplicate check, so it is not made against stale rows.
        bs.poll(s, true)
        // Refuse a name that is already the owner or an admin.
        bs.people(s).firstOrNull { it.name.equals(who, true) }?.let {
            return fail("${it.name} is already ${if (it.isOwner) "the owner" else "an admin"} of ${s.name}. " +
                "Nothing was changed. Use Add a device to give them another phone or computer.")
        }
        begin("Adding $who as an admin")
        bs.addAdmin(s, who)?.let { return fail(it) }
        // The newest row with that name is the one just added.
        val row = bs.people(s).lastOrNull { it.name.equals(who, true) }
            ?: return fail("${s.name} added $who but didn't list them. Open its People card and use Invite a device on their row.")
        begin("Making the invite")
        bs.makeDeviceLink(s, row)?.let { return fail(it) }
        // Taking the link out of the hub leaves the wizard holding the only reference to it.
        bs.sheet.remove(s.id)
        val made = bs.deviceLink.remove(s.id)
        if (made == null) return fail("${s.name} didn't make the invite.")
        backupLink = made
        steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
        phase = Phase.READY
        } catch (t: Exception) { fail("Stopped (${t::class.simpleName}).") }
    }

    /**
     * Adds the person with the box's own "people add" command. Returns an
     * error message, or null when they exist.
     */
    private suspend fun addPerson(s: Server, user: String): String? {
        val payload = when (choice) {
            InviteChoice.EVERYDAY -> everyday(s).joinToString(",") { it.id }
            // "all" is sent literally. The box expands it itself.
            InviteChoice.EVERYTHING, InviteChoice.ADMIN -> "all"
            // What they picked, plus the vault apps.
            InviteChoice.PICK -> (picked + vault(s).map { it.id }).distinct().joinToString(",")
        }
        val args = mutableListOf("people", "add", user)
        // Pass the display name unless it is empty or quotes to nothing.
        display(name).takeIf { it.isNotEmpty() && LpCli.quoted(it) != "''" }?.let { args += LpCli.flagText("name", it) }
        // Only pass --apps when every id is a plain value.
        if (payload.isNotBlank() && payload.split(',').all { LpCli.plainValue(it) }) args += "--apps=$payload"
        if (choice == InviteChoice.ADMIN) args += "--admin"
        // Without SSH the new person can't be made.
        if (c.peopleHub.viaApiPublic(s)) return "${s.name} needs an SSH login from this device to make a new person."
        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 180)
        // Only the last non-blank output line is shown, trimmed and cut to 160 characters, so a
        // long command failure still fits on the page. With no output at all the box is reported
        // as refusing.
        if (r.exit != 0) return r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160) ?: "${s.name} refused."
        c.users.log(s, "Added the person $user")
        // Reloaded so the new person appears before the invite is made for them.
        c.peopleHub.load(s)
        return null
    }

    // Replaces an open invite: cancels it, then makes a new one for the same person and device.
    suspend fun resend(s: Server, inv: People.OpenInvite) {
        reset(); serverId = s.id; name = inv.person; step = 3; phase = Phase.WORKING
        c.go(Screen.Invite)
        // No startedAt is set here, unlike begin() in make().
        steps.add(TaskStep("Making the invite").apply { state = JobStep.ACTIVE })
        // The old invite is cancelled first. If that fails, the method stops, so the person never
        // holds two open invites.
        c.peopleHub.cancelInvite(s, inv.id)?.let {
            steps.last().state = JobStep.FAILED; error = "$it No new invite was made."; phase = Phase.FAILED; return
        }
        val err = c.peopleHub.invite(s, inv.person, inv.deviceName)
        val made = c.peopleHub.invite?.takeIf { it.first == s.id }?.second
        if (err == null && made != null) {
            invite = made; steps.last().state = JobStep.DONE; phase = Phase.READY
            c.peopleHub.watch(s)
        } else { steps.last().state = JobStep.FAILED; error = err ?: "${s.name} didn't make the invite."; phase = Phase.FAILED }
    }

    fun finish(s: Server?) {
        // Clears the shared invite so the next run does not pick up this one.
        c.peopleHub.invite = null
        // Resolve the server before reset() clears serverId.
        val target = s ?: server
        reset()
        // A backup server's people live under its backups section.
        if (target != null) c.openSection(target, if (backupInvite(target)) ServerSection.BACKUPS else ServerSection.PEOPLE) else c.go(Screen.Home)
    }

    enum class Phase { ASK, WORKING, READY, FAILED }
}
