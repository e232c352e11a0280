package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SettingsMap
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.install.CheckPhase
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepCheck
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** How many things are waiting on you, per server and over all servers. */
object NeedsCount {

    /** A backup source that is neither paused nor waiting for approval. */
    private fun live(x: BsSource) = !x.paused && !x.pendingApproval
    /** A live source gone stale whose drill has not failed. */
    private fun late(x: BsSource) = live(x) && !x.ok && x.state == "STALE" && x.drill?.result != "failed"
    /** Said no outright (not OK and not stale). A drill that came back failed still counts as a
     *  failure, even with an OK. */
    private fun failed(x: BsSource) = live(x) && (!x.ok && x.state != "STALE" || x.drill?.result == "failed")

    /** Access rows counted as logins; every other access row counts as a key. */
    private val loginKeys = setOf("access:root", "access:unlockkey", "access:diskpw")

    /** A server this device is not merely a member of. */
    private fun mine(s: Server) = s.paired?.isMember != true

    /** One of ours whose install facts the engine knows. */
    private fun setupKnown(c: Controller, s: Server) =
        mine(s) && Engine.known(c.installer.ctxFor(s))

    /** Setup steps still needed, counted from the same list the setup screen draws; zero while
     *  auto setup is settling. */
    fun setup(c: Controller, s: Server): Int =
        if (setupKnown(c, s) && !c.autoSetup.settling(s)) setupItems(c, s).needs.size else 0
    /** Setup steps on an adopted server, leaving out access steps, checks and updates. */
    fun setupOwn(c: Controller, s: Server): Int =
        if (setupKnown(c, s) && !c.autoSetup.settling(s) && c.adopt.inventory.get(s.id) != null)
            /**
             * Drops access steps, any "check:" key and "updates". Example: needs of key, hostco,
             * check:ssh and updates give 1.
             */
            setupItems(c, s).needs.count { key ->
                key.key !in accessSteps && !key.key.startsWith("check:") && key.key != "updates"
            } else 0

    /** Whether the setup list still has the "hostco" step. */
    fun hostingUnlinked(c: Controller, s: Server): Boolean =
        setupKnown(c, s) && setupItems(c, s).needs.any { it.key == "hostco" }

    /** Server checks that are wrong or still to do, once the engine has settled them. */
    fun safety(c: Controller, s: Server): Int {
        // With install facts unknown or no SSH, nothing is counted, so checks that cannot run yet
        // never show as open.
        if (!setupKnown(c, s) || !c.hasSsh(s)) return 0
        val ctx = c.installer.ctxFor(s)
        // Vault checks count only while the vault is sure and no join is settling.
        val vaultSure = c.vaultSure() && !c.joinSettling(s)
        return ServerChecks.listFor(ctx).count { (step, st) ->
            (st is StepStatus.Wrong || st is StepStatus.ToDo && step.counts(ctx)) &&
                Engine.settled(ctx, step.id) &&
                (vaultSure || step.id !in vaultChecks)
        }
    }

    /** Whether this server's own backup line reports a failure. */
    fun ownBackupFailed(c: Controller, s: Server): Boolean =
        BackupLine.of(c.health.doc(s))?.failed == true

    /** This server's source on its external backup server, when that source has failed or is
     *  late. */
    fun externalState(c: Controller, s: Server): Pair<Server, BsSource>? =
        c.backupServers.sourceFor(s)?.takeIf { (_, x) -> failed(x) || late(x) }

    /** Whether the external backup server reports this server's source as failed. */
    fun externalFailed(c: Controller, s: Server): Boolean =
        externalState(c, s)?.let { (_, x) -> failed(x) } == true

    /** On a backup server, how many of its sources have failed or are late. */
    fun sourcesFailed(c: Controller, s: Server): Int =
        c.backupServers.doc(s)
            ?.takeIf { c.backupServers.isBackupServer(s) }
            ?.sources?.count { failed(it) } ?: 0
    /**
     * Late and failed never overlap: late needs STALE with no failed drill, failed needs not STALE
     * or a failed drill. So a source adds to backupsLate or backupsFailed, never both.
     */
    fun sourcesLate(c: Controller, s: Server): Int =
        c.backupServers.doc(s)
            ?.takeIf { c.backupServers.isBackupServer(s) }
            ?.sources?.count { late(it) } ?: 0

    /**
     * Own line and external source add at most one each, and this server's failed sources one
     * apiece. Example: own failed, external failed and 2 failed sources give 4.
     */
    fun backupsFailed(c: Controller, s: Server): Int =
        (if (ownBackupFailed(c, s)) 1 else 0) +
            (if (externalFailed(c, s)) 1 else 0) +
            sourcesFailed(c, s)

    /** The external source running late, plus this backup server's late sources. */
    fun backupsLate(c: Controller, s: Server): Int =
        (if (externalState(c, s)?.let { (_, x) -> late(x) } == true) 1 else 0) +
            sourcesLate(c, s)

    /** SSH keys nobody here knows, once the key lists are loaded. */
    fun keysUnknown(c: Controller, s: Server): Int =
        if (!keysListsLoaded(c, s)) 0 else c.keyRec.unknownCount(s)

    /** Key facts are in, nothing is settling, the vault is sure, and a member server has its
     *  paired device. */
    fun keysListsLoaded(c: Controller, s: Server): Boolean =
        c.settings.keyFacts[s.id] != null && !c.autoSetup.settling(s) && !c.joinSettling(s) &&
            c.vaultSure() &&
            (s.paired?.isMember != true || c.pair.devices[s.id] != null)

    /** Login access rows, plus one for a failed root login. */
    fun logins(c: Controller, s: Server): Int {
        // A member server counts no logins, not even a failed root login.
        if (!mine(s)) return 0
        // A failed root login adds one however many login rows there are.
        return NeedsYou.accessRows(c, s).count { it.key in loginKeys } +
            (if (c.patrol.rootLoginFailure(s) != null) 1 else 0)
    }

    /** The other access rows, plus unknown keys. */
    fun keys(c: Controller, s: Server): Int =
        if (mine(s)) NeedsYou.accessRows(c, s).count { it.key !in loginKeys } +
            keysUnknown(c, s) else 0

    /** Wanted DNS rows still to do or wrong; without those, the zone's missing lines for this
     *  server. */
    fun dns(c: Controller, s: Server): Int =
        c.dnsWanted.rows[s.id]?.count { it.status == "To do" || it.status == "Wrong" }
            ?: c.dnsZone.missingLines().count { c.dnsZone.serverOf(it.first)?.id == s.id }

    /** Everything NeedsYou has open for this server. */
    fun total(c: Controller, s: Server): Int = NeedsYou.rowsFor(c, s).sumOf { it.count }

    /** Of those, the ones that are failures to fix rather than things not to forget. */
    fun failures(c: Controller, s: Server): Int =
        NeedsYou.rowsFor(c, s).filter { it.tint == Lp.red }.sumOf { it.count }

    /** Everything NeedsYou has open, for every server. */
    fun totalAll(c: Controller): Int = NeedsYou.rows(c).sumOf { it.count }
    /**
     * Only red rows count, so amber rows are in totalAll but not here.
     */
    fun failuresAll(c: Controller): Int =
        NeedsYou.rows(c).filter { it.tint == Lp.red }.sumOf { it.count }

    /** What settings needs, as SettingsMap lists it. */
    fun settings(c: Controller): Int = SettingsMap.needs(c).size
    /**
     * Counted over all notices, while noticesFailing looks only at live servers.
     */
    fun noticesUnread(c: Controller): Int = c.notices.unread()
    /** Whether any live server shows an unread notice marked high. */
    fun noticesFailing(c: Controller): Boolean =
        c.liveServers().any { s -> c.notices.shown(s).any { !it.read && it.high } }

    /** Your own servers' system updates still to run: zero where the server updates itself or
     *  is not yours. */
    fun updatesWaiting(c: Controller, s: Server): Int =
        when {
            // Checked first, so a member server counts zero even with updates pending.
            !mine(s) -> 0
            // Automatic mode hides pending updates here, while pendingUpdates still reports them.
            automaticUpdates(c, s) -> 0
            else -> pendingUpdates(c, s)
        }

    /** Pending updates regardless of who runs them. */
    fun pendingUpdates(c: Controller, s: Server): Int =
        c.health.doc(s)?.updatesWaiting?.takeIf { it > 0 }
            ?: if (s.paired?.updateAvailable == true) 1 else 0

    /** Whether the server's status says it runs its own system updates. */
    fun automaticUpdates(c: Controller, s: Server): Boolean =
        isAutomaticMode(c.status[s.id]?.lp?.osUpdateMode)

    /** Both "all" and "security" count as automatic. */
    fun isAutomaticMode(mode: String?): Boolean = mode == "all" || mode == "security"

    /**
     * Only 1 takes the singular, so zero reads "0 things to do".
     */
    fun needWords(n: Int) = if (n == 1) "1 thing to do" else "$n things to do"

    /** Setup steps that deal with access; setupOwn leaves them out. */
    val accessSteps = setOf("key", "unlock", "unlocksaved")
    /** Checks that count only while the vault is sure. */
    private val vaultChecks = setOf("unlocksaved", "devicekey", "keyhygiene")

}

/**
 * The setup card's rows for [s], from the install engine's steps in setup order: a step being
 * checked is CHECKING and one whose check failed COULDNT; otherwise done steps are DONE, steps
 * the engine fixes by itself AUTO, optional steps still to do OFFER, and the rest (to do, wrong,
 * or found with a choice to make) are the owner's. Skipped steps are left out. A tap opens the
 * step's page.
 */
internal fun setupItems(c: Controller, s: Server): SetupItems {
    val x = c.installer.ctxFor(s)
    val needs = ArrayList<SetupRowItem>()
    val auto = ArrayList<SetupRowItem>()
    val done = ArrayList<SetupRowItem>()
    val checking = ArrayList<SetupRowItem>()
    val offers = ArrayList<SetupRowItem>()
    val couldnt = ArrayList<SetupRowItem>()
    for ((step, st) in Engine.listFor(x)) {
        if (st == StepStatus.Skipped) continue
        val phase = StepCheck.phase(c, s, step.id)
        val who = when {
            phase == CheckPhase.CHECKING -> SetupWho.CHECKING
            phase == CheckPhase.COULDNT -> SetupWho.COULDNT
            st is StepStatus.Done -> SetupWho.DONE
            Engine.autoFor(step, x, st) != null -> SetupWho.AUTO
            st == StepStatus.ToDo && !step.counts(x) -> SetupWho.OFFER
            else -> SetupWho.YOU
        }
        val line = when (st) {
            is StepStatus.Done -> st.note
            is StepStatus.Found -> st.what
            is StepStatus.Wrong -> st.what
            StepStatus.Skipped -> ""
            StepStatus.ToDo -> if (step.optional(x)) "Optional" else "To do"
        }
        val row = SetupRowItem(step.id, stepIconOf(step.id), step.title, line, who, open = { c.installer.openStep(s, step.id) })
        when (who) {
            SetupWho.YOU -> needs += row
            SetupWho.AUTO -> auto += row
            SetupWho.DONE -> done += row
            SetupWho.CHECKING -> checking += row
            SetupWho.COULDNT -> couldnt += row
            SetupWho.OFFER -> offers += row
        }
    }
    return SetupItems(needs, auto, done, checking, offers, couldnt)
}
