/*
 * Keeps each server's app-owned ssh names in a per-server file under ~/.ssh/config.d on this
 * computer, and runs the wizard's rename across that file, the server's hostname and the
 * installation's display name. Every change reads the Controller's server list and loaded host
 * entries. It backs up ~/.ssh/config and the server's file, rewrites the file through write and
 * stores the names on the server record, then calls save and loadHosts so the host list matches
 * the file. A rename runs preview first, which builds a RenamePlan of tickable rows and keeps it
 * in plan, then apply, which does the local steps, then the SSH scripts, and either records a
 * RenameUndo or restores what changed. busy, message and log are Compose state for the UI, and
 * busy also stops a second apply from overlapping.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost

/**
 * Manages the app's ssh names for each server (its file under
 * ~/.ssh/config.d/ on this computer) and the wizard's rename,
 * which can also change the server's hostname and ZalvoTix's
 * display name over SSH. Works on the [Controller]'s server list.
 */
class SshNamesHub(internal val c: Controller) {

    /**
     * A getter, so each use reads c.p afresh rather than a value captured when the hub was built.
     */
    private val p get() = c.p

    /**
     * Set by preview and cleared by apply on success; renameDisplay unticks rows on this same
     * object before apply reads it.
     */
    var plan by mutableStateOf<RenamePlan?>(null)
    /**
     * The last rename that can be put back: set after a successful apply or after a partial
     * failure, and cleared by undoLast when it fully succeeds or the server is gone.
     */
    var undo by mutableStateOf<RenameUndo?>(null)

    /**
     * True while apply or undoLast runs; apply returns null at once when it is already set, and
     * both clear it in finally.
     */
    var busy by mutableStateOf(false)
    /**
     * The last user-facing problem: set by preview on a bad name and by apply on failure, and
     * blanked by a preview that succeeds.
     */
    var message by mutableStateOf("")
    /**
     * A line is appended after each change to the files and after each rename or undo, for
     * display.
     */
    val log = mutableStateListOf<String>()

    /** Is the local config reachable at all. */
    val available: Boolean get() = p.device.hasSshConfig

    /**
     * Used both to build the config paths and to expand a leading ~ before testing whether a file
     * exists.
     */
    private val home: String get() = p.local.home()

    /**
     * Callers may hold a Server from earlier, so they look it up again by id and act on the
     * current copy; an unknown id gives null.
     */
    fun fresh(id: String): Server? = c.servers.find { it.id == id }

    /**
     * Replaces the server with this id by f applied to it; an unknown id changes nothing.
     */
    private fun set(id: String, f: (Server) -> Server) {
        val index = c.servers.indexOfFirst { it.id == id }
        if (index >= 0) c.servers[index] = f(c.servers[index])
    }

    // ── The file ─────────────────────────────────────────────

    /** Is the local Include line in place. */
    fun includeOk(): Boolean = Encrypt.hasInclude(p.sshConfig.main())

    /** Adds the Include line; the error when that failed, or null. */
    fun addInclude(): String? {
        // Starts as the error and is cleared only after both the prepend and the host reload
        // finished, so an exception from either leaves it set.
        var failed: String? = "Couldn't change ~/.ssh/config."
        try {
            // The line goes at the very top, before any Host or Match, where it applies globally;
            // that is the position readsAllOfConfigD looks for.
            p.local.prependLine("$home/.ssh/config", "Include config.d/*")
            c.loadHosts()
            failed = null
        } catch (e: Exception) {
        }
        return failed
    }

    /** Names already taken, by something that is not this server. */
    private fun taken(except: String? = null): Set<String> {
        // Every name the other servers use, sshAlias included; the server named by except is left
        // out, so its own names never block it.
        val ours = c.servers.filter { it.id != except }
            .flatMap { s -> s.sshNames.map { it.name } + listOfNotNull(s.sshAlias) }.toSet()
        // Host entries from the ssh config, except those sharing a name with one of the excepted
        // server's ssh names. With except null, fresh("") finds no server, the let gives null, and
        // every host counts as foreign.
        val foreign = c.hosts.filter { host ->
            fresh(except ?: "")?.let { s ->
                s.sshNames.any { host.names.contains(it.name) }
            } != true
        }.flatMap { it.names }.toSet()
        return ours + foreign
    }

    /** The default for someone who typed nothing. */
    fun suggest(serverId: String? = null): String =
        SshFile.defaultName(taken(serverId) + c.servers.filter { it.id != serverId }.map { SshFile.slug(it.name) })

    /** Throw again. */
    fun dice(serverId: String?): String =
        SshFile.generated(taken(serverId) + c.servers.filter { it.id != serverId }.map { SshFile.slug(it.name) })

    /** Why the wizard cannot go on (or null when it can). */
    fun nameProblem(serverId: String?, name: String): String? {
        // Trimmed first, so leading or trailing spaces neither count toward the 40 characters nor
        // make two names differ.
        val t = name.trim()
        if (t.isEmpty()) return "Type a name."
        if (t.length > 40) return "40 characters at most."
        // Letters follow Char.isLetterOrDigit, so non-ASCII letters pass here; SshFile.slug then
        // decides what reaches the ssh name and the hostname.
        if (t.any { !it.isLetterOrDigit() && it != ' ' && it != '-' }) return "Letters, digits, spaces and dashes only."
        val slug = SshFile.slug(t)
        // Either spelling of the same word is taken: the slug is
        // what goes into a hostname and an ssh argument.
        if (c.servers.any { it.id != serverId &&
                (it.name.equals(t, ignoreCase = true) || SshFile.slug(it.name) == slug) }) {
            return "Another server has this name."
        }
        // Tested only when the local ssh config is reachable; otherwise the ssh side of the name
        // is not checked at all.
        if (available && taken(serverId).contains(slug)) return "ssh $slug is already used on this computer."
        return null
    }

    /** Why a hand-set ssh name cannot be used (or null). */
    fun aliasProblem(s: Server, name: String): String? {
        // Works on the exact name given, with no trim or slug, unlike nameProblem.
        if (!SshFile.valid(name)) return "Lowercase letters, digits and dashes only."
        // taken(s.id) leaves out this server's own names, so they are checked here separately and
        // the same name cannot be added twice.
        if (name in taken(s.id) || s.sshNames.any { it.name == name }) return "ssh $name is already used on this computer."
        return null
    }

    /** This server's file as it stands, or null when there is none. */
    private fun fileText(s: Server): String? = p.local.readText(SshFile.path(home, s.id))

    /** The ssh config block written for [s], to paste on another computer; null when there is none. */
    fun share(s: Server): String? = fileText(s)?.takeIf { it.isNotBlank() }

    /**
     * The body of the block for names of one kind, taken from
     * the user's own entries for the server where there are any.
     */
    private fun bodyFor(s: Server, kind: String): List<String> {
        // The user's own entry of this kind, resolved against the loaded hosts, supplies values
        // set by hand; for the login kind the sshAlias stands in when there is no such entry.
        val existing = s.sshNames.firstOrNull { !it.mine && it.kind == kind }?.name
        val yours = existing?.let { SshConfig.resolve(c.hosts, it) }
            ?: if (kind == "") s.sshAlias?.let { SshConfig.resolve(c.hosts, it) } else null
        // The resolved login entry gives the IdentityFile fallback for every kind, and for kinds
        // other than unlock also the address, port and user.
        val login = s.sshNames.firstOrNull { !it.mine && it.kind == "" }?.name
            ?.let { SshConfig.resolve(c.hosts, it) }
            ?: s.sshAlias?.let { SshConfig.resolve(c.hosts, it) }
        // The unlock block dials the unlock settings, defaulting to the server's host, port 2222
        // and root, and checks keys against a known_hosts file of its own, apart from the login
        // keys.
        if (kind == "unlock") {
            val u = s.unlock
            return bodyForOf(
                kind, s, login, yours,
                u?.host ?: s.host, u?.port ?: 2222, u?.user ?: "root",
                "~/.ssh/known_hosts_unlock"
            )
        }
        // Every other kind starts from the user's login entry and falls back to the record's host,
        // sshPort and sshUser.
        return bodyForOf(kind, s, login, yours, login?.hostName ?: s.host, login?.port ?: s.sshPort, login?.user ?: s.sshUser)
    }

    private fun bodyForOf(
        kind: String, s: Server, login: SshHost?, yours: SshHost?, host: String, port: Int, user: String,
        known: String? = null
    ): List<String> {
        val out = mutableListOf<String>()
        // These start as the caller's defaults; a value in the user's entry for this kind replaces
        // each one below.
        var hostName = host
        var hostPort = port
        var hostUser = user
        // The login block dials the route instead of the public
        // address it would name; the host key alias keeps the key
        // checked against that address.
        val cert = if (kind == "") loginRoute(s)?.takeIf { (yours?.hostName ?: hostName) == it.first } else null
        // Without a route, a HostName the user wrote wins.
        if (cert != null) hostName = cert.second else yours?.hostName?.let { hostName = it }
        // word keeps a value with spaces or a leading dash out of the file; an unusable host
        // becomes invalid.invalid, a name under the reserved .invalid domain that cannot resolve.
        out += "  HostName ${word(hostName, "invalid.invalid")}"
        // Only a login block that has a route gets the alias, from the third element of
        // loginRoute.
        cert?.third?.let { out += "  HostKeyAlias $it" }
        yours?.port?.let { hostPort = it }
        // Clamped into the TCP port range, so 0 is written as 1 and 70000 as 65535.
        out += "  Port ${hostPort.coerceIn(1, 65535)}"
        yours?.user?.let { hostUser = it }
        out += "  User ${word(hostUser, "root")}"
        // The first key found wins: the user's entry, then the login entry, then the record's
        // keyPath, then foundKey; identityFor can still turn a .pub into null.
        val idf = (yours?.identityFile ?: login?.identityFile ?: s.keyPath ?: s.foundKey).identityFor()
        // IdentitiesOnly is written only together with an IdentityFile, so ssh offers that one key
        // alone.
        if (idf != null) out += "  IdentityFile $idf"; if (idf != null) out += "  IdentitiesOnly yes"
        yours?.proxyJump?.let { out += "  ProxyJump $it" }
        (yours?.knownHostsFile ?: known)?.let { out += "  UserKnownHostsFile $it" }
        return out
    }

    /** An ssh value that is a single safe word, or the fallback. */
    private fun word(s: String, fallback: String): String =
        if (Regex("[A-Za-z0-9_.@:\\[\\]%-]{1,253}").matches(s) && !s.startsWith("-")) s else fallback

    /**
     * The server's public address, the route to dial instead, and
     * the host key alias to check it against; null when there is
     * no address or the route is the address itself.
     */
    private fun loginRoute(s: Server): Triple<String, String, String>? {
        // The public address from pairing comes first, then the server's host; if both are blank
        // the result is null.
        val public = c.pair.publicOf(s)?.takeIf { it.isNotBlank() }
            ?: s.host.takeIf { it.isNotBlank() }
            ?: return null
        val route = c.pair.routeFor(s)
        if (route.isBlank() || route == public) return null
        // The alias uses known_hosts form: the bare address on port 22, otherwise
        // "[address]:port", for example "[host]:2200" for port 2200.
        return Triple(public, route, if (s.sshPort == 22) public else "[$public]:${s.sshPort}")
    }

    /** The key file to name: a .pub gives way to its private key when that exists. */
    private fun String?.identityFor(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // A path not ending in .pub is returned as given; whether it exists is not checked.
            if (!it.endsWith(".pub")) return@let it
            val core = it.removeSuffix(".pub")
            // The leading ~ is expanded only for the existence test, and the path returned keeps
            // the ~; without the private key the result is null and no IdentityFile line is
            // written.
            if (p.local.exists(core.replace(Regex("^~"), home))) core else null
        }

    /**
     * Point the plain blocks of our files at the current login
     * route, and swap .pub identities for their private keys.
     */
    fun syncRoutes() {
        if (!available) return
        c.servers.toList().forEach { s ->
            val text = fileText(s) ?: return@forEach
            // Files without the managed stamp are left as the user wrote them.
            if (!text.contains("# Managed by ZalvoTix")) return@forEach
            val route = loginRoute(s)
            var changed = false
            val blocks = SshFile.blocks(text).map { block ->
                var body = block.body
                // Blocks holding app names of a non-login kind, and unlock blocks, keep their
                // HostName; only plain blocks follow the route.
                val ours = s.sshNames.any { it.kind != "" && it.name in block.names }
                val unlockish = block.names.any { it.endsWith("-unlock") } || block.body.any { "known_hosts_unlock" in it }
                val target = SshFile.hostNameOf(body)
                if (!ours && !unlockish && target != null) {
                    val public = c.pair.publicOf(s) ?: s.host
                    val alias = c.pair.privateAddressOf(s)
                    // Only a block already aimed at this server, by public address, private
                    // address or the current route, is repointed. Without a route it goes back to
                    // the public address with no alias.
                    if (target == public || target == alias || target == route?.second) {
                        body = if (route != null) SshFile.withRoute(body, route.second, route.third)
                            else SshFile.withRoute(body, public, null)
                    }
                }
                // Runs for every block, unlock ones included; withIdentity gets null when the
                // matching private key is missing.
                SshFile.identityOf(body)?.takeIf { it.endsWith(".pub") }?.let { public ->
                    body = SshFile.withIdentity(body, public.identityFor())
                }
                if (body != block.body) changed = true
                SshFile.Block(block.names, body)
            }
            // Written only when some block changed and a backup succeeded first; a failed backup
            // quietly skips this server.
            if (changed && backup(s) != null) {
                p.local.writeText(SshFile.path(home, s.id), SshFile.render(s.name, s.id, blocks))
                log += "${s.name}: ssh names follow the route"
            }
        }
        // One reload at the end, so the host list matches all the rewritten files.
        c.loadHosts()
    }

    /**
     * Write the app's names into this server's file, one block
     * per kind, and store the names on the server.
     */
    private fun write(s: Server, names: List<SshName>) {
        // A missing file reads as empty and so gives no existing blocks to keep.
        val current = fileText(s).orEmpty()
        val existing = SshFile.blocks(current)
        val managed = names.filter { it.mine }
        // Sorted, so the login kind "" comes first and the file's order stays the same from one
        // write to the next.
        val kinds = managed.map { it.kind }.distinct().sorted()
        val blocks = kinds.map { kind ->
            val list = managed.filter { it.kind == kind }.sortedBy { it.name }.map { it.name }
            // Keep the user's own edits while the block still
            // holds one of these names.
            val old = existing.firstOrNull { block ->
                block.names.any { n ->
                    s.sshNames.any { it.name == n && it.kind == kind } || n in list
                }
            }
            // An empty old body counts as none, and bodyFor builds a fresh one.
            SshFile.Block(list, old?.body?.takeIf { it.isNotEmpty() } ?: bodyFor(s, kind))
        }
        val f = SshFile.path(home, s.id)
        // With no app names left the file is deleted rather than written empty.
        if (blocks.isEmpty()) p.local.delete(f) else p.local.writeText(f, SshFile.render(s.name, s.id, blocks))
        // The alias follows the new name only when ~/.ssh/config
        // reads our files; an alias that was dropped falls back to
        // the user's own name.
        val newAlias = managed.firstOrNull { it.kind == "" && !it.old }?.name
        val newUnlock = managed.firstOrNull { it.unlock && !it.old }?.name
        // App names the server had before that are missing from the new list.
        val dropped = s.sshNames.filter { it.mine }.map { it.name }.toSet() - names.map { it.name }.toSet()
        // Without the Include ssh would not read the new names, so the alias then stays as it was.
        val importsOurs = includeOk()
        set(s.id) { cur ->
            cur.copy(
                sshAlias = when {
                    newAlias != null && importsOurs -> newAlias
                    // Example: the alias was app name a, a is dropped and the user's own login
                    // name b is in the list, so the alias becomes b; with no such name it becomes
                    // null.
                    cur.sshAlias != null && cur.sshAlias in dropped -> names.firstOrNull { !it.mine && it.kind == "" }?.name
                    else -> cur.sshAlias
                },
                unlock = cur.unlock?.copy(
                    alias = when {
                        newUnlock != null && importsOurs -> newUnlock
                        cur.unlock.alias != null && cur.unlock.alias in dropped -> names.firstOrNull { !it.mine && it.unlock }?.name
                        else -> cur.unlock.alias
                    }
                ),
                sshNames = names
            )
        }
        // Saved before the hosts reload, so the stored names and the host list agree.
        c.save()
        c.loadHosts()
    }

    /**
     * Copy ~/.ssh/config and this server's file aside before
     * changing either; the folder, or null when that failed.
     */
    private fun backup(s: Server): String? = try {
        // The timestamp and server id give each backup its own folder, per server and moment.
        val dir = "${p.storage.location}/ssh-backups/${p.now()}-${s.id}"
        p.local.makeDir(dir)
        // Either file may be missing; only the ones that exist are copied, and written private.
        p.local.readText("$home/.ssh/config")?.let { p.local.writePrivate("$dir/config", it) }
        fileText(s)?.let { p.local.writePrivate("$dir/lp-${s.id}.conf", it) }
        dir
    } catch (e: Exception) {
        // Any exception, from making the folder or from writing, becomes null, which every caller
        // treats as a reason to change nothing.
        null
    }

    /** Delete this server's file, after a backup; false when the backup failed. */
    fun forgetFile(s: Server): Boolean {
        // With no reachable config or no file there is nothing to delete, so this counts as done.
        if (!available) return true
        if (fileText(s) == null) return true
        if (backup(s) == null) return false
        p.local.delete(SshFile.path(home, s.id))
        c.loadHosts()
        return true
    }

    /** Add an app-owned ssh name of the given kind; why it couldn't, or null. */
    fun add(s0: Server, name: String, kind: String = ""): String? {
        // A server no longer in the list gives null, the same answer as success.
        val server = fresh(s0.id) ?: return null
        aliasProblem(server, name)?.let { return it }
        // App names are written only when ~/.ssh/config includes config.d, since ssh would
        // otherwise never read them.
        if (!includeOk()) return "~/.ssh/config doesn't read ~/.ssh/config.d yet."
        if (backup(server) == null) return "Couldn't keep a copy of your SSH config first, so nothing was changed."
        // The new name carries no old flag, so it is current and write may move the alias to it.
        write(server, server.sshNames + SshName(name, "app", kind))
        log += "${server.name}: added ssh $name"
        return null
    }

    /** Drop one of the app's names. */
    fun remove(s0: Server, name: String): String? {
        val server = fresh(s0.id) ?: return null
        // A name the server doesn't have is ignored.
        val target = server.sshNames.firstOrNull { it.name == name } ?: return null
        if (!target.mine) return "That name is in your own SSH config; it is left as it is."
        if (backup(server) == null) return "Couldn't keep a copy of your SSH config first, so nothing was changed."
        var rest = server.sshNames - target
        // A current name cannot be removed while an old one
        // remains: the one that remains takes its place rather
        // than leaving the server with nothing under that kind.
        if (!target.old && rest.none { it.mine && it.kind == target.kind && !it.old }) {
            // Example: removing current app name a while old app name b of the same kind remains
            // makes b current again.
            rest = rest.map { if (it.mine && it.kind == target.kind && it.old) it.copy(old = false) else it }
        }
        write(server, rest)
        log += "${server.name}: removed ssh $name"
        return null
    }

    /**
     * Rename one of the names the app owns in place. Renaming a
     * name the user wrote themselves by hand would rewrite their
     * vocabulary.
     */
    fun rename(s0: Server, old: String, new: String): String? {
        val server = fresh(s0.id) ?: return null
        // Only an app-owned name matches; a name of the user's with the same text gets the
        // refusal.
        val target = server.sshNames.firstOrNull { it.name == old && it.mine }
            ?: return "That name is in your own SSH config; it is left as it is."
        aliasProblem(server, new)?.let { return it }
        if (backup(server) == null) return "Couldn't keep a copy of your SSH config first, so nothing was changed."
        // Matched by identity, so only this entry is renamed; its kind and old flag carry over.
        val rest = server.sshNames.map { if (it === target) it.copy(name = new) else it }
        write(server, rest)
        log += "${server.name}: ssh $old is now ssh $new"
        return null
    }

    /** Stop using an old name: remove it from the file and from the record. */
    fun forgetOld(s: Server, name: String): String? = remove(s, name)

    // ── The wizard's rename ──────────────────────────────────

    /** What the rename will do, shown before Allow. */
    fun preview(s0: Server, newName: String): RenamePlan? {
        val server = fresh(s0.id) ?: return null
        // A bad name leaves the reason in message and sets no plan.
        nameProblem(server.id, newName)?.let {
            message = it
            return null
        }
        val trimmed = newName.trim()
        // The slug is used for ssh names and the hostname; the trimmed text stays the display
        // name.
        val newSsh = SshFile.slug(trimmed)
        val changes = mutableListOf<RenameChange>()
        // Rows marked ticked = false are shown for information; apply only consults the rows with
        // ids ssh, hostname and lpname, through changeOn.
        changes += RenameChange("name", "The name", "${server.name} → $trimmed", tickable = false, icon = "server")
        if (available) {
            // Only current app names get the new spelling, and each kind keeps its suffix: base
            // web gives ssh web and ssh web-unlock.
            val ours = server.sshNames.filter { it.mine && !it.old }
            if (ours.isNotEmpty()) {
                changes += RenameChange("ssh", "SSH names on this computer",
                    ours.joinToString {
                        "ssh " + if (it.kind == "") newSsh else "$newSsh-${it.kind}"
                    } + ". Old names keep working.",
                    icon = "terminal")
            } else if (includeOk()) {
             // With no app names yet, new ones are proposed; the row can be unticked only when the
             // server has names of the user's own.
             changes += RenameChange("ssh", "SSH name on this computer",
                "Add ssh $newSsh" + if (server.unlock != null) " and ssh $newSsh-unlock" else "",
                tickable = server.sshNames.isNotEmpty(), icon = "terminal")
            } else changes += RenameChange(
                "ssh", "SSH names on this computer",
                "~/.ssh/config doesn't read ~/.ssh/config.d, so no names are added.",
                   tickable = false, icon = "terminal")
            val theirs = server.sshNames.filter { !it.mine }
            if (theirs.isNotEmpty()) changes += RenameChange(
                "own", "Your own SSH names",
                    theirs.joinToString { "ssh ${it.name}" } + " stay as they are.",
                tickable = false, icon = "terminal"
            )
        }
        if (c.networks.rows().any { it.serverId == server.id })
            changes += RenameChange("net", "Networks", "Shows $trimmed", tickable = false, icon = "globe")
        // A cluster member's hostname is left alone.
        if (c.hasSsh(server) && server.paired?.isMember != true)
            changes += RenameChange("hostname", "The server's hostname", "Set to $newSsh over SSH (hostnamectl and /etc/hosts)", tickable = true, icon = "server")
        if (runsLp(server))
            changes += RenameChange("lpname", "ZalvoTix's name for it", "Set to $trimmed over SSH (the display name, via zalvotix config update)", tickable = true, icon = "server")
        changes += RenameChange("devices", "Other devices", "Each keeps its own name for it", tickable = false, icon = "phone")
        // A usable name clears any problem left from before.
        message = ""
        // Kept in plan so apply and the UI's ticks act on the same object.
        return RenamePlan(server.id, server.name, trimmed, newSsh, changes).also { plan = it }
    }

    /**
     * Change the display name only: the ssh names and the
     * hostname are left unticked.
     */
    suspend fun renameDisplay(s: Server, newName: String): String? {
        // preview also sets plan, which apply reads.
        val plan = preview(s, newName)
            ?: return message.ifBlank { "That name can't be used." }
        // Unticking changes the stored plan in place, and an ssh row that cannot be unticked is
        // left out of the stored plan, so apply sees both; the lpname row keeps its default.
        plan.changes.forEach { if (it.id == "ssh" || it.id == "hostname") it.ticked = false }
        this.plan = RenamePlan(plan.serverId, plan.oldName, plan.newName, plan.newSsh,
            plan.changes.filterTo(mutableListOf()) { it.id != "ssh" || it.tickable })
        val result = apply()
        // Returns apply's error, falling back to any message left set.
        return result ?: if (message.isNotBlank()) message else null
    }

    /** Rename with everything the plan does by default. */
    suspend fun renameEverywhere(s: Server, newName: String): String? {
        preview(s, newName)
            ?: return message.ifBlank { "That name can't be used." }
        return apply()
    }

    /**
     * Run the plan. Local first, then the server, and one record
     * for the whole job so the undo has something to restore.
     */
    suspend fun apply(): String? {
        // Without a plan from preview, or when its server is gone, there is nothing to run.
        val plan = this.plan ?: return null
        val server = fresh(plan.serverId) ?: return null
        // ZalvoTix's own name takes only what displayNameScript accepts, so with its row on any
        // other name is refused before anything changes.
        if (changeOn(plan, "lpname") && !DISPLAY_NAME.matches(plan.newName))
            return "ZalvoTix's name takes unaccented letters, digits, spaces and dashes, starting with a letter or digit."
        // A second call while one runs returns at once without doing anything.
        if (busy) return null
        busy = true
        try {
        // Both are taken before anything changes; they are what restore and undo put back.
        val backupDir = if (available) backup(server) else null
        val fileBefore = if (available) fileText(server) else null
        var oldHostname: String? = null
        var oldInstallName: String? = null
        var failure: String? = null

        try {
            set(server.id) { it.copy(name = plan.newName) }

            if (available && changeOn(plan, "ssh")) {
                // Renames in the file only when the ssh row is on; renameNames itself does nothing
                // without the Include.
                renameNames(fresh(server.id)!!, plan.newSsh)
            }

            if (changeOn(plan, "hostname")) {
                // Runs on p.io with a 30-second limit, the script fed on stdin through sh -s.
                // Success is the marker the script echoes last, which set -e prevents after any
                // failing command; the old hostname comes from its lp-old line.
                withContext(p.io) {
                    val target = fresh(server.id)!!
                    c.ssh.run(SshCall(SshTo.OfServer(target), SshWho.Login,
                        "sh -s", hostnameScript(plan.newSsh), 30_000))
                }.let { r ->
                    if ("lp-hostname-ok" !in r.out) failure = "the server's hostname could not be changed (it needs root or passwordless sudo)"
                    else oldHostname = lpOld(r.out)
                }
            }
        } catch (e: Exception) {
            // Any exception ends this phase and records the exception's class; the display name
            // step is then skipped.
            failure = "it stopped (${e::class.simpleName})"
        }

        // Runs only when everything before it succeeded.
        if (failure == null) try {
            if (changeOn(plan, "lpname")) {
                withContext(p.io) {
                    val target = fresh(server.id)!!
                    c.ssh.run(SshCall(SshTo.OfServer(target), SshWho.Login,
                        "sh -s", displayNameScript(plan.newName), 40_000))
                }.let { r ->
                    if ("lp-name-ok" in r.out) oldInstallName = lpOld(r.out)
                    else failure = "ZalvoTix's own name for the server could not be changed (it needs root or passwordless sudo)"
                }
            }
        } catch (e: Exception) {
            failure = "it stopped (${e::class.simpleName})"
        }

        if (failure == null) {
            c.save()
            // The record holds the server as fetched before apply changed it, with the earlier
            // file text and what the scripts reported as old.
            undo = record(server, plan, fileBefore, backupDir, oldHostname, oldInstallName)
            log += "Renamed ${plan.oldName} to ${plan.newName}"
            // Clearing plan stops a second apply from running the same rename.
            this.plan = null
            return null
        }

        // Something failed. Put back whatever did change, and say
        // if part of it could not be undone.
        val still = restore(record(server, plan, fileBefore, backupDir, oldHostname, oldInstallName))
        message = if (still.isEmpty())
            "${plan.oldName} was not renamed: $failure. Everything was put back as it was."
        else
            "${plan.oldName} was only partly renamed: $failure, and these could not be put back: ${still.joinToString(", ")}."
        // Kept as undo only when something could not be put back, so undoLast can try again.
        if (still.isNotEmpty()) undo = record(server, plan, fileBefore, backupDir, oldHostname, oldInstallName)
        return message
        } finally {
            busy = false
        }
    }

    /**
     * server is the copy fetched before apply, so its aliases, unlock and names are the ones a
     * restore brings back.
     */
    private fun record(
        server: Server, plan: RenamePlan, before: String?, dir: String?, host: String?, install: String?
    ) = RenameUndo(server.id, plan.oldName, plan.newName, server, before, dir, host, install)

    /** Read what a script reported as having been there before. */
    private fun lpOld(out: String): String? =
        out.lineSequence().firstOrNull { it.startsWith("lp-old=") }?.removePrefix("lp-old=")?.trim()

    /**
     * A row that can't be ticked counts as on, a tickable row only when ticked, and an id the plan
     * lacks as off.
     */
    private fun changeOn(plan: RenamePlan, id: String): Boolean =
        plan.changes.firstOrNull { it.id == id }?.let { !it.tickable || it.ticked } ?: false

    /**
     * Put a server back. What cannot be put back is returned,
     * named, for the caller to tell the user instead of
     * announcing success.
     */
    private suspend fun restore(u: RenameUndo): List<String> {
        val failed = mutableListOf<String>()
        set(u.serverId) {
            // The record goes back first and unconditionally, even when the later steps fail.
            it.copy(name = u.oldName, sshAlias = u.oldServer.sshAlias, unlock = u.oldServer.unlock, sshNames = u.oldServer.sshNames)
        }
        // The file gets the earlier text back, or is deleted when there was none; any exception is
        // reported by name.
        if (available) runCatching {
            val f = SshFile.path(home, u.serverId)
            if (u.fileBefore != null) p.local.writeText(f, u.fileBefore) else p.local.delete(f)
            c.loadHosts()
        }.onFailure { failed += "this computer's SSH names" }
        // Only a hostname the script reported as old is set back, with the same script and marker
        // check.
        u.oldHostname?.let { old ->
            val ok = runCatching {
                // If the server is gone, !! throws inside runCatching, and that counts as a
                // failure.
                val target = fresh(u.serverId)!!
                withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(target), SshWho.Login,
                    "sh -s", hostnameScript(old), 30_000)) }.out
            }.getOrNull()?.let { "lp-hostname-ok" in it } == true
            if (!ok) failed += "the server's hostname ($old)"
        }
        // Same pattern for the display name, with its own marker and 40-second limit.
        u.oldInstallName?.let { old ->
            val run = runCatching {
                withContext(p.io) {
                    val target = fresh(u.serverId)!!
                    c.ssh.run(SshCall(SshTo.OfServer(target), SshWho.Login,
                        "sh -s", displayNameScript(old), 40_000))
                }
            }.getOrNull()
            if (run == null || "lp-name-ok" !in run.out)
                failed += "ZalvoTix's own name for the server ($old)"
        }
        // Saved whatever failed, so the stored record matches what was restored.
        c.save()
        return failed
    }

    /**
     * Undo the last rename. Refused when the server has since
     * been given a name of its own, rather than second-guessing
     * which of the two is wanted.
     */
    suspend fun undoLast(): String? {
        val u = undo ?: return null
        val server = fresh(u.serverId) ?: run { undo = null; return "That server isn't in the app any more, so there is nothing to undo." }
        // Compared with the name the rename set: renamed a to b, then b to c, undo finds c and
        // refuses.
        if (server.name != u.newName)
            return "${server.name} was renamed again after that, so undoing the old rename would overwrite the newer name. Nothing was changed."
        // Unlike apply, there is no early return when busy is already set.
        busy = true
        try {
            val still = restore(u)
            // undo is kept on partial failure, so the user can try again.
            if (still.isNotEmpty()) return "Undone, except: ${still.joinToString(", ")}. Try again, or change those by hand."
            log += "Undid the rename of ${u.oldName}"
            undo = null
            return null
        } finally {
            busy = false
        }
    }

    /** Does this server run our installation. */
    private fun runsLp(s: Server): Boolean = c.hasSsh(s) && s.paired?.isMember != true &&
        (s.runsZalvoTix == true || s.paired != null)

    /**
     * Change the names in place: new names added, the app's
     * current ones kept as old names.
     */
    private fun renameNames(s: Server, base: String) {
        // Without the Include nothing is renamed, since ssh would not read the file.
        if (!includeOk()) return
        val mine = s.sshNames.filter { it.mine }
        // A server without names of ours gets a login name, and an
        // unlock name when it has unlock.
        val kinds =
            (mine.map { it.kind } + if (mine.isEmpty()) listOfNotNull("", "unlock".takeIf { s.unlock != null }) else emptyList())
                .distinct()
        // Every app name first becomes old, so each previous spelling keeps working alongside the
        // new one.
        var all = s.sshNames.map { if (it.mine) it.copy(old = true) else it }
        kinds.forEach { kind ->
            val name = if (kind == "") base else "$base-$kind"
            // A name the user wrote by hand is left alone and the
            // app's name is not added.
            if (all.any { it.name == name && !it.mine }) return@forEach
            // An app name equal to the new one is replaced, so a name that was made old comes back
            // as current rather than appearing twice.
            all = all.filter { it.name != name } + SshName(name, "app", kind)
        }
        write(s, all)
    }

    /**
     * Let the app's ssh names follow the server's current name;
     * the previous ones stay as old names, so they keep working.
     */
    fun follow(id: String) {
        if (!available) return
        val s = fresh(id) ?: return
        // Servers without app names are left alone; follow never creates names.
        if (s.sshNames.none { it.mine }) return

        val base = SshFile.slug(s.name)
        // Already current under this base name, so nothing to do.
        if (s.sshNames.any { it.mine && !it.old && it.kind == "" && it.name == base }) return
        // A base already used by another server or a foreign host is quietly skipped.
        if (base in taken(id)) return

        if (backup(s) == null) return
        renameNames(s, base)
        log += "${s.name}: SSH names follow the new name (ssh $base)"
    }

    /**
     * Give names to servers that only have an ssh alias: a legacy
     * config.d/<alias>.conf that holds nothing else moves into our
     * file, otherwise the user's own entries are recorded as theirs.
     */
    fun migrate() {
        if (!available) return
        // Stops unless the global part of ~/.ssh/config includes all of config.d, so ssh still
        // reads the names once they move into the server's file there.
        if (!readsAllOfConfigD(p.sshConfig.main())) return
        var changed = false
        c.servers.toList().forEach { s ->
            if (s.sshNames.isNotEmpty()) return@forEach
            val alias = s.sshAlias?.takeIf { it.isNotBlank() } ?: return@forEach
            val legacy = "$home/.ssh/config.d/$alias.conf"
            val text = p.local.readText(legacy)
            val blocks = text?.let { SshFile.blocks(it) } ?: emptyList()
            // An unstamped file that only holds this alias and its
            // unlock name.
            val ours = text != null && "# Managed by ZalvoTix" !in text && blocks.isNotEmpty() &&
                blocks.all { b -> b.names.all { it == alias || it == "$alias-unlock" } }
            if (ours) {
                // The legacy file is backed up with the others before it moves; a failed backup
                // skips the server.
                val dir = backup(s) ?: return@forEach
                p.local.writePrivate("$dir/$alias.conf", text!!)
                // Rebuilt by the current renderer rather than copied:
                // the stamped file must say what this version says.
                val names = blocks.flatMap { it.names }.distinct().map { n ->
                    SshName(n, "app", if (n.endsWith("-unlock") && n != alias) "unlock" else "")
                }
                // Block bodies are kept and only the path and stamp change; names ending in
                // -unlock other than the alias itself become the unlock kind.
                p.local.writeText(SshFile.path(home, s.id), SshFile.render(s.name, s.id, blocks))
                // The legacy file is deleted only after the new one is written.
                p.local.delete(legacy)
                set(s.id) { it.copy(sshNames = names) }
            } else {
                // Otherwise record the user's own entries for this
                // alias, and its unlock entry, as theirs.
                val last = SshConfig.resolve(c.hosts, alias) ?: return@forEach
                // A host entry naming one of these names plus -unlock is taken as the unlock
                // entry.
                val echo = c.hosts.firstOrNull { h ->
                    last.names.any { h.names.contains(it + "-unlock") }
                }
                set(s.id) { cur ->
                    cur.copy(sshNames = (
                        last.names.map { SshName(it, "yours") } +
                        (echo?.names ?: emptyList<String>()).map { SshName(it, "yours", "unlock") }))
                }
            }
            changed = true
        }
        if (changed) {
            c.save()
            c.loadHosts()
        }
    }

    companion object {
        /** A name ZalvoTix's own display name takes: see [displayNameScript]. */
        private val DISPLAY_NAME = Regex("[A-Za-z0-9][A-Za-z0-9 .-]{0,39}")

        /**
         * Does the global part of ~/.ssh/config, before the first
         * Host or Match, include all of config.d.
         */
        fun readsAllOfConfigD(main: String?): Boolean {
            // Lines before the first Host or Match are global; an Include after that applies only
            // within its block.
            var global = true
            main.orEmpty().lines().forEach { raw ->
                val l = raw.trim()
                when {
                    // Matched case-insensitively, as ssh keywords are; Host and Match need a
                    // following space to count.
                    l.startsWith("Host ", true) || l.startsWith("Match ", true) -> global = false
                    global && l.startsWith("Include", true) ->
                        if (l.split(Regex("\\s+")).drop(1)
                                .any { it == "config.d/*" || it == "~/.ssh/config.d/*" }) return true
                }
            }
            return false
        }

        /**
         * Sets ZalvoTix's display name on the server and
         * reports the one it had before.
         */
        fun displayNameScript(name: String): String {
            // Letters, digits, spaces, dots and dashes only, starting with a letter or digit, 40
            // characters at most, so the name sits safely inside single quotes; an empty name also
            // passes.
            require(name.isEmpty() || DISPLAY_NAME.matches(name))
            // Each ${'$'} writes a literal $ for the shell to expand; only $name is filled in by
            // Kotlin. If the update fails the script exits 0 without the marker, which callers
            // read as failure.
            return """
                S=''; [ "${'$'}(id -u)" = 0 ] || S='sudo -n'
                f=/zalvotix-system/configs/general/general_basic
                old=$(${'$'}S grep -m1 '^CFG_DISPLAY_NAME=' "${'$'}f" 2>/dev/null | cut -d= -f2- | sed 's/[[:space:]]*#.*//; s/"//g; s/[[:space:]]*${'$'}//')
                ${'$'}S timeout 60 zalvotix config update 'CFG_DISPLAY_NAME=$name' --no-apply </dev/null >/dev/null 2>&1 || exit 0
                echo "lp-old=${'$'}old"
                echo lp-name-ok
                """.trimIndent() + "\n"
        }

		private const val HOSTNAME_SCRIPT = """set -e
new='NEWNAME'; old=@(hostname)
S=''; [ "@(id -u)" = 0 ] || S='sudo -n'
@S hostnamectl set-hostname "@new" 2>/dev/null || { echo "@new" | @S tee /etc/hostname >/dev/null; @S hostname "@new"; }
if grep -q '^127\.0\.1\.1' /etc/hosts; then @S sed -i "s/^127\.0\.1\.1.*/127.0.1.1\t@new/" /etc/hosts; else printf '127.0.1.1\t%s\n' "@new" | @S tee -a /etc/hosts >/dev/null; fi
echo "lp-old=@old"
echo lp-hostname-ok
"""

        /** The hostname script for [name]; the template writes @ for the $ sh needs. */
        fun hostnameScript(name: String): String {
            // The check keeps @ and quotes out of the name, so replacing every @ touches only the
            // template. Example: "web-1" passes and "-web" fails.
            require(Regex("[A-Za-z0-9][A-Za-z0-9.-]{0,62}").matches(name))
            return HOSTNAME_SCRIPT.replace("NEWNAME", name).replace('@', '$')
        }
    }
}
