package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.AutoStep
import org.zalvotix.admin.app.ChangePhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

/**
 * What needs you: per server, the rows that want doing right now, red first.
 */
object NeedsYou {

    /** Rows, red first, for every server whose chips are ready and facts confirmed. */
    fun rows(c: Controller): List<NeedRow> =
        c.liveServers()
            .filter { c.chipsReady(it) && c.factsConfirmed(it) }
            .flatMap { rowsFor(c, it) }
            // red rows first; sortedBy is stable, so within a tint the order
            // stays per server
            .sortedBy { if (it.tint == Lp.red) 0 else 1 }

    /**
     * The access items, in display order: "login", then "root" and the
     * disk-unlock items ("unlockkey", "diskpw") where they apply to this
     * server. Each says whether it is OK and whether it is known yet.
     */
    fun access(c: Controller, s: Server): List<AccessPart> {
        val a = s.paired
        val keyReaches = c.sshMode[s.id] == SshMode.OK
        val checked = c.sshMode[s.id] != null
        // This applies only to unpaired servers. A paired server takes its root and unlock facts
        // from the pairing, even if it is also a backup server.
        val backupish = a == null && c.backupServers.isBackupServer(s)
        val out = mutableListOf<AccessPart>()
        out += AccessPart("login", "login", ok = keyReaches, known = checked)
        // root: from the paired logins when they say anything about root,
        // else on a backup server whether this way in signs in as root
        when {
            // The root item only appears when the pairing mentions root at all. It is OK only when
            // the key reaches the server and root is among the paired logins; rootAvailable alone
            // isn't enough.
            a != null && (a.rootAvailable || "root" in a.logins) -> out += AccessPart(
                "root", "root",
                ok = keyReaches && "root" in a.logins,
                known = checked
            )
            backupish -> {
                val claim = if (keyReaches) {
                    // A blank reported login counts as none and falls back to the configured SSH
                    // user.
                    val u = c.caps.of(s)?.login?.ifBlank { null } ?: s.sshUser
                    u == "root"
                } else false
                out += AccessPart("root", "root", ok = claim, known = checked)
            }
        }
        val hasKey = a?.diskUnlock == true || s.unlock != null
        // The unlock items are added only when the server has a disk unlock to speak of, either
        // from the pairing, its own unlock setting, or an encrypted backup server.
        if (hasKey || (backupish && c.backupServers.encrypted(s))) {
            val lockHeld = c.unlockKeyHeld(s)
            out += AccessPart(
                "unlockkey", "unlock",
                ok = lockHeld,
                known = lockHeld || (checked && !c.pair.unlockIsPending(s)
                        && (!backupish || c.backupServers.unlockKey(s) != null))
            )
            val saved = c.savedUnlockInVault(s)
            out += AccessPart(
                "diskpw", "disk password in LibreVault",
                ok = saved,
                known = saved || (c.secretsAvailable && c.diskPasswordMissingToDo(s))
            )
        }
        return out
    }

    // a row's tap that opens one section of the server
    private fun watchRow(c: Controller, s: Server, section: ServerSection): () -> Unit = {
        c.openSection(s, section)
    }

    fun rowsFor(c: Controller, s: Server): List<NeedRow> {
        val rows = mutableListOf<NeedRow>()
        // a member gets no rows of its own
        if (s.paired?.isMember == true) return rows
        // a server that has moved elsewhere gets no rows here
        if (c.serverMove.movedTo(s) != null) return rows
        // facts not confirmed yet: nothing to report
        if (!c.factsConfirmed(s)) return rows
        // while first run holds this server, it has no rows
        if (c.firstRun.holding(s)) return rows
        // An unreachable server gets exactly this one row. All later checks are skipped, so stale
        // backup, DNS or access data from before it went down raises nothing.
        if (c.reach[s.id] == Reach.UNREACHABLE) {
            return listOf(
                NeedRow(
                    s, "down", LpIcons.warn, Lp.red,
                    "Can't be reached", "Look",
                    go = watchRow(c, s, ServerSection.OVERVIEW)
                )
            )
        }
        // Waiting for unlock also stops here with a single row, because nothing past the locked
        // disk can be read yet.
        if (c.reach[s.id] == Reach.WAITING_UNLOCK) {
            return listOf(
                NeedRow(
                    s, "unlock", LpIcons.lock, Lp.amber,
                    "Waiting for unlock", "Unlock",
                    go = watchRow(c, s, ServerSection.OVERVIEW)
                )
            )
        }
        val reasons = c.attention(s.id)
        // Restart reasons are found by the substring "Restart"; the same test removes them from
        // the generic rows below.
        val restart = reasons.any { it.contains("Restart") }
        val ownBackupFailed = NeedsCount.ownBackupFailed(c, s)
        val needSetup = c.p.device.canRunSsh
        val mode = c.sshMode[s.id]
        val autoStepsOut = c.autoSetup.settling(s)

        // While automatic setup is settling, no sign-in row is shown. Offers and auto-step rows
        // are held back as well, and accessRows returns nothing, so half-finished steps don't show
        // as failures.
        if (!autoStepsOut) {
            // at most one sign-in row
            when {
                // the store still waits for its first key
                c.backIn.awaitingFirstKey(s) -> rows += NeedRow(
                    s, "login", LpIcons.wrench, Lp.orange,
                    "Finish setting up: connect LibreVault",
                    "Connect",
                    detail = "LibreVault keeps this computer's way in to the server",
                    go = watchRow(c, s, ServerSection.KEYS)
                )

                // online, but the sign-in note is about reaching the app
                c.reach[s.id] == Reach.ONLINE && c.sshNoteIsReach(s.id) &&
                        (mode == SshMode.AUTH_FAILED || mode == SshMode.ERROR) -> rows +=
                    NeedRow(
                        s, "login", LpIcons.warn, Lp.amber,
                        title = "Can't reach ${s.name}'s app", button = "Check again",
                        detail = c.sshNote[s.id],
                        go = {
                            c.pair.forgetHeals()
                            c.check(s)
                        }
                    )

                // online, but the server rejects the sign-in (or the key is
                // locked and the sign-in is not waiting for the vault)
                c.reach[s.id] == Reach.ONLINE && (mode == SshMode.AUTH_FAILED ||
                        mode == SshMode.HOSTKEY || (mode == SshMode.KEY_LOCKED &&
                        !c.signInWaitsVault(s.id))) -> rows += NeedRow(
                    s, "login", LpIcons.key, Lp.red,
                    title = "Can't sign in", button = "Fix",
                    detail = c.sshNote[s.id] ?: c.autoSetup.problems["${s.id}:LOGIN"],
                    go = watchRow(c, s, ServerSection.KEYS)
                )
            }

        }


        if (restart) rows += NeedRow(
            s, "restart", LpIcons.refresh, Lp.amber,
            "Restart needed",
            "Restart",
            detail = c.status[s.id]?.restartReason,
            go = {
                c.openSection(s, ServerSection.OVERVIEW)
                c.askRestart(s)
            }
        )
        // the server's own backup failed
        if (ownBackupFailed) rows += NeedRow(
            s, "backup", LpIcons.drive, Lp.red,
            "Backup failed",
            "Look", go = watchRow(c, s, ServerSection.HEALTH)
        )
        // an external backup of this server failed or is late; the row opens
        // the backups of the server that keeps it
        val extSrc = NeedsCount.externalState(c, s)
        if (extSrc != null) {
            val (src, lastRun) = extSrc
            // A failed external backup is red; one that is only late stays amber.
            val up = NeedsCount.externalFailed(c, s)
            rows += NeedRow(
                s, "extbackup", LpIcons.drive,
                if (up) Lp.red else Lp.amber,
                title = if (up) "External backup failed" else "Backup late",
                button = "Look",
                detail = "${src.name}: " + (lastRun.note
                    ?: ("last backup " + BackupServerRead.age(lastRun, c.p.now()))),
                go = { c.openSection(src, ServerSection.BACKUPS) }
            )
        }
        // failed and late backup sources, one counted row each
        val bsFailed = NeedsCount.sourcesFailed(c, s)
        val bsLate = NeedsCount.sourcesLate(c, s)
        if (bsFailed > 0) rows += NeedRow(
            s, "bsfailed", LpIcons.drive, Lp.red,
            if (bsFailed == 1) "1 backup failed" else "$bsFailed backups failed", "Look",
            count = bsFailed,
            go = watchRow(c, s, ServerSection.BACKUPS)
        )
        if (bsLate > 0) rows += NeedRow(
            s, "bslate", LpIcons.drive, Lp.amber,
            if (bsLate == 1) "1 backup late" else "$bsLate backups late", "Look",
            count = bsLate,
            go = watchRow(c, s, ServerSection.BACKUPS)
        )
        stuckUpdates(c, s).let { stuck ->
            if (stuck.isNotEmpty()) rows += NeedRow(
                s, "update", LpIcons.update, Lp.red,
                "Updates didn't run",
                "Update", go = watchRow(c, s, ServerSection.OVERVIEW)
            )
        }
        val dnsHelp = NeedsCount.dns(c, s)
        if (dnsHelp > 0) rows += NeedRow(
            s, "dns", LpIcons.globe, Lp.amber,
            if (dnsHelp == 1) "1 DNS record to fix" else "$dnsHelp DNS records to fix", "Look",
            count = dnsHelp,
            go = watchRow(c, s, ServerSection.DOMAINS)
        )
        val safetyNotes = NeedsCount.safety(c, s)
        // Safety notes are only raised where this device can run SSH to act on them.
        if (safetyNotes > 0 && c.p.device.canRunSsh) rows += NeedRow(
            s, "safety", LpIcons.shield, Lp.amber,
            if (safetyNotes == 1) "1 safety check to look at"
            else "$safetyNotes safety checks to look at", "Look",
            count = safetyNotes,
            go = { c.openSection(s, ServerSection.SAFETY) }
        )
        // new disk space is waiting to be used; the row opens its page
        c.diskGrow.needsRow(s)?.let { (title, why) ->
            rows += NeedRow(s, "diskgrow", LpIcons.drive, Lp.amber, title, "Look", detail = why, go = { c.diskGrow.open(s) })
        }

        // access gaps: each item known and not OK
        accessRows(c, s).let { rows += it }
        c.patrol.rootLoginFailure(s)?.let { group ->
            rows += NeedRow(
                s, "rootlogin", LpIcons.lock, Lp.amber,
                "Root login or password not set up",
                "Look",
                // the reason after the prefix, capitalised
                detail = group.substringAfter("root login: ")
                    .replaceFirstChar { it.uppercase() },
                go = watchRow(c, s, ServerSection.LOGINS)
            )
        }

        // installer offers, only where this device can run SSH and setup
        // isn't settling
        if (c.p.device.canRunSsh && !autoStepsOut) {
            // Each offer's key includes its kind id, so two offers of different kinds stay
            // separate rows.
            LinkOffers.pending(c, s).forEach { offer ->
                rows += NeedRow(
                    s, "offer:${offer.kind.id}",
                    if (offer.kind == AddKind.MAIL) LpIcons.mail else LpIcons.drive,
                    Lp.orange, offer.title, "Look",
                    go = { c.installer.openOffer(offer) }
                )
            }
        }

        // a proposal to allow the app key is waiting for your yes
        c.adopt.change?.let { ch ->
            if (ch.serverId == s.id && ch.stepId == "allow-app-key" && ch.phase == ChangePhase.PREVIEW)
                rows += NeedRow(
                    s, "allowkey", LpIcons.key, Lp.amber,
                    ch.title, "Look", detail = "Waiting for your yes",
                    go = { c.openSection(s, ServerSection.SETUP) }
                )
        }

        // automatic setup: one row per failed step that is still needed;
        // "Try again" reruns that step on the current copy of the server
        if (!autoStepsOut && c.p.device.canRunSsh) {
            // This is false only for a paired server that is not a member. A server with no
            // pairing (paired == null) gets no auto-step rows.
            if (s.paired?.isMember == false) {
                c.autoSetup.problems[s.id + ":LIBREVAULT"]?.let { why ->
                    if (c.autoSetup.needs(s, AutoStep.LIBREVAULT)) rows += NeedRow(
                        s, "auto:librevault", LpIcons.lock, Lp.amber,
                        title = "LibreVault isn't on ${s.name}", button = "Try again",
                        detail = why,
                        go = { c.scope.launch {
                            c.autoSetup.run(
                                c.servers.find { it.id == s.id } ?: s,
                                setOf(AutoStep.LIBREVAULT)
                            )
                        } }
                    )
                }
                c.autoSetup.problems[s.id + ":JOIN_BACKUP"]?.let { why ->
                    if (c.autoSetup.needs(s, AutoStep.JOIN_BACKUP)) rows += NeedRow(
                        s, "auto:joinbackup", LpIcons.drive, Lp.amber,
                        title = "${s.name} hasn't joined the LibreBackup", button = "Try again",
                        detail = why,
                        go = { c.scope.launch {
                            c.autoSetup.run(
                                c.servers.find { it.id == s.id } ?: s,
                                setOf(AutoStep.JOIN_BACKUP)
                            )
                        } }
                    )
                }
            }
        }
        val unknown = NeedsCount.keysUnknown(c, s)
        if (unknown > 0 && c.p.device.canRunSsh) rows += NeedRow(
            s, "keys", LpIcons.key, Lp.amber,
            if (unknown == 1) "1 unknown key" else "$unknown unknown keys", "Look",
            detail = "Keys on the server this app doesn't know", count = unknown,
            go = watchRow(c, s, ServerSection.KEYS)
        )
        if (needSetup) {
            val own = NeedsCount.setupOwn(c, s)
            if (own > 0) rows += NeedRow(
                s, "setup", LpIcons.wrench, Lp.amber,
                if (own == 1) "1 thing needs your attention" else "$own things need your attention",
                "Set up", "Setup", count = own,
                go = watchRow(c, s, ServerSection.SETUP)
            )
        }

        // the remaining attention reasons: a row each, or one row for all of
        // them when there are more than two
        val own = reasons.filterNot { it.contains("Restart") || it.startsWith("Backup") ||
            it == c.sshNote[s.id] || it == "Unlock your SSH key" }
        // For example, three leftover reasons become one row titled "3 things need a look", while
        // two leftover reasons become two separate rows.
        if (own.size > 2) {
            rows += NeedRow(
                s, "attention", LpIcons.warn, Lp.amber,
                "${own.size} things need a look", "Look",
                go = watchRow(c, s, ServerSection.HEALTH)
            )
        } else own.forEach { reason ->
            rows += NeedRow(s, "a:$reason", LpIcons.warn, Lp.amber, reason, "Look",
                go = watchRow(c, s, ServerSection.HEALTH))
        }
        // Every caller gets its rows red first. rows() sorts again across all servers, and since
        // sortedBy is stable, each server's own order is kept within a tint.
        return rows.sortedBy { if (it.tint == Lp.red) 0 else 1 }
    }

    /**
     * Access gaps derived from [access]: known and not OK yield one row.
     */
    fun accessRows(c: Controller, s: Server): List<NeedRow> {
        if (s.paired?.isMember == true) return emptyList()
        // These are the same guards rowsFor uses for the sign-in rows, so access rows never appear
        // while setup is settling or without SSH.
        if (!c.p.device.canRunSsh || c.autoSetup.settling(s)) return emptyList()
        val mode = c.sshMode[s.id]
        return access(c, s).filter { it.known && !it.ok }
            .mapNotNull { accessRow(c, s, it, mode) }
    }

    // every access row needs a working sign-in; login has its own rows in [rowsFor]
    private fun accessRow(c: Controller, s: Server, a: AccessPart, mode: SshMode?): NeedRow? = when (a.key) {
        "login" -> null
        "root" -> if (mode == SshMode.OK) NeedRow(
            s, "access:root", LpIcons.key, Lp.amber,
            "Root login missing", "Fix",
            detail = c.autoSetup.problems["${s.id}:ROOT"],
            go = watchRow(c, s, ServerSection.LOGINS)
        ) else null
        "unlockkey" -> if (mode == SshMode.OK) NeedRow(
            s, "access:unlockkey", LpIcons.unlock, Lp.amber,
            "Unlock key missing",
            if (a.note != null) "Look" else "Fix",
            // the item's own note, capitalised, else the setup problem
            detail = a.note?.replaceFirstChar { it.uppercase() }
                ?: c.autoSetup.problems["${s.id}:UNLOCK"],
            go = { fixUnlockKey(c, s) }
        ) else null
        "diskpw" -> if (mode == SshMode.OK && c.secretsAvailable && c.diskPasswordMissingToDo(s))
            NeedRow(
                s, "access:diskpw", LpIcons.lock, Lp.amber,
                "Save the disk password for ${s.name}", "Save it",
                detail = "So it can restart and unlock by itself",
                go = {
                    c.openSection(s, ServerSection.LOGINS)
                    c.diskUnlock.openSave(s)
                }
            ) else null
        else -> null
    }

    /**
     * Puts this phone's key on the server's disk unlock: on a backup server
     * through the backup servers, on a paired server that is not a member
     * through pairing, else as a proposal in setup.
     */
    fun fixUnlockKey(c: Controller, s: Server) {
        val a = s.paired
        // The backup-server route is tried first, so a paired backup server is handled through the
        // backup servers, not through pairing.
        if (c.backupServers.isBackupServer(s)) {
            c.scope.launch {
                val err = c.backupServers.installUnlockKey(s)
                // A non-null error is shown as an error message; null means the key was added.
                c.say(err ?: "Added this phone's key to ${s.name}'s disk unlock.", err != null)
                // a failed add opens the keys; a good one re-checks the server
                if (err != null) c.openSection(s, ServerSection.KEYS) else c.checkOne(s)
            }
        } else if (a != null && !a.isMember) {
            c.scope.launch {
                val err = c.pair.addPhoneKey(s)
                c.say(err ?: "Added this phone's key to ${s.name}'s disk unlock.", err != null)
                // a failed add opens the keys; a good one re-checks the server
                if (err != null) c.openSection(s, ServerSection.KEYS) else c.checkOne(s)
            }
        } else {
            c.openSection(s, ServerSection.SETUP)
            c.adopt.proposeUnlockKey(s)
        }
    }

    /**
     * A server's dot. A member's only shows its reach. Otherwise red if any
     * row is red, orange if all rows are orange, amber for other rows, and
     * with no rows green while online, else none.
     */
    fun circle(c: Controller, s: Server): ServerCircle {
        val reach = c.reach[s.id] ?: Reach.UNKNOWN
        // A member's dot comes from reach alone, and rowsFor is never called for it.
        if (s.paired?.isMember == true) {
            return when (reach) {
                Reach.UNREACHABLE -> ServerCircle(CircleState.RED, 0)
                Reach.ONLINE -> ServerCircle(CircleState.GREEN, 0)
                else -> ServerCircle(CircleState.NONE, 0)
            }
        }
        val rows = rowsFor(c, s)
        return when {
            // The number on a red dot counts only the red rows. For example, a red row with count
            // 1 plus amber rows with 3 shows red with 1.
            rows.any { it.tint == Lp.red } -> ServerCircle(CircleState.RED, rows.filter { it.tint == Lp.red }.sumOf { it.count })
            // The dot is orange only when every row is orange, so one amber row among orange ones
            // turns it amber.
            rows.isNotEmpty() && rows.all { it.tint == Lp.orange } -> ServerCircle(CircleState.ORANGE, rows.sumOf { it.count })
            rows.isNotEmpty() -> ServerCircle(CircleState.AMBER, rows.sumOf { it.count })
            reach == Reach.ONLINE -> ServerCircle(CircleState.GREEN, 0)
            else -> ServerCircle(CircleState.NONE, 0)
        }
    }

    /** With something to do, a single row opens directly and several open the
     *  needs list; otherwise the server gets selected. */
    fun openCircle(c: Controller, s: Server) {
        val st = circle(c, s).state
        if (st == CircleState.AMBER || st == CircleState.RED || st == CircleState.ORANGE) {
            // The rows are built again here, the same as circle did. With exactly one, its own
            // action runs directly instead of opening the list.
            val rows = rowsFor(c, s)
            if (rows.size == 1) rows[0].go() else c.openNeeds(s)
        } else if (c.selected != s.id && c.opened != s.id) {
            c.select(s.id)
        }
    }

    fun stuckUpdates(c: Controller, s: Server): List<String> {
        val r = c.status[s.id]?.lp?.osUpdateResult
        return if (osUpdateFailing(r)) listOf("Automatic updates") else emptyList()
    }

    /**
     * This counts servers with updates, not the updates themselves. Members are left out.
     */
    fun updatesWaiting(c: Controller): Int =
        c.liveServers().count { sv ->
            sv.paired?.isMember != true &&
                ((sv.paired?.updateAvailable == true) ||
                    (c.health.doc(sv)?.updatesWaiting ?: 0) > 0)
        }

    /** Tint for a set of rows: red if any row is red, orange if all rows are
     *  orange (or there are none), else amber. */
    fun worst(rows: List<NeedRow>): Color =
        if (rows.any { it.tint == Lp.red }) Lp.red
        else if (rows.all { it.tint == Lp.orange }) Lp.orange
        else Lp.amber

    /**
     * The first red row with its server and how many more things there are
     * to do; without a red row, the [summary] of all counts.
     */
    fun headline(rows: List<NeedRow>): String {
        val worst = rows.firstOrNull { it.tint == Lp.red }
        if (worst == null) return summary(rows.sumOf { it.count })
        // For example, if the first red row has count 1 and all counts add up to 4, the headline
        // reads "… on server · 3 more to do".
        val rest = rows.sumOf { it.count } - worst.count
        return worst.title + " on " + worst.server.name +
            if (rest > 0) " · $rest more to do" else ""
    }

    /** The words for [n] things that need you. */
    fun summary(n: Int): String = NeedsCount.needWords(n)

}

/** Whether the last OS update result mentions a failure or an error. */
fun osUpdateFailing(result: String?): Boolean = result?.lowercase()?.let { "fail" in it || "error" in it } ?: false
