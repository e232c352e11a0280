package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val ssh: SshAccess,
    private val pair: PairHub,
) {

    val systemJobs: SnapshotStateMap<String, String> = mutableStateMapOf()

    var settingsVisits by mutableStateOf(0)

    var guideReturn: Screen = Screen.Home

    private val returns = ArrayList<Ret>()

    /** One step of the back history: the place left and the place it led to. */
    private class Ret(val from: Spot, val to: Spot)

    fun confirmShutdown(s: Server) {
        setQuickDialog(null)
        scope.launch { confirmShutdownRun(s) }
    }

    /** True when the output says sudo wants a password or a terminal. */
    private fun needsPassword(result: RunResult): Boolean {
        // Both streams are checked because the sudo message may be on either. Locale.ROOT keeps
        // the lowercasing the same under any default locale.
        val s = (result.out + result.err).lowercase(Locale.ROOT)
        return s.contains("password is required") ||
            s.contains("a terminal is required") ||
            s.contains("not in the sudoers") ||
            s.contains("may not run sudo") ||
            s.contains("no tty present")
    }

    /** Runs [remote] over the root login; either the result or a problem to show. */
    private fun rootRun(s: Server, remote: String, timeoutMs: Int): Pair<RunResult?, String?> {
        // The call is forced onto the root login, whatever user the server normally signs in with.
        val server = if (s.sshUser == "root") s else s.copy(sshUser = "root")
        val problem = signInProblem(server)
        if (problem != null) return null to problem
        val result = ssh.run(SshCall(SshTo.OfServer(server), bank.who(server), remote, null, timeoutMs))
        return when (Ssh.classify(result.exit, result.err, result.timedOut)) {
            SshOutcome.AUTH -> null to "The root login isn't set up here."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed."
            else -> result to null
        }
    }

    private fun rootJob(
        s: Server, title: String, verb: String,
        lp: String?, asRoot: String, tab: String?, lpDone: String, rootDone: String,
        onDone: ((Int) -> Unit)? = null,
    ) {
        // Only one system job per server. The map entry is set here and removed only after the
        // launched work finishes, on both paths, so a second request is refused until then.
        if (systemJobs.containsKey(s.id)) {
            say("${s.name} is already busy: $verb.", error = false)
            return
        }
        systemJobs[s.id] = verb
        // The same id is used for the Running note and the final Done or Failed note.
        val id = "task:sys:${s.id}"
        jobNote(s, id, "$title on ${s.name}", "Running.", true)
        scope.launch {
            val exit: Int
            if (lp != null) {
                exit = caps.run(s, lp, 3600).exit
                if (exit == 0) {
                    say("${s.name}: $lpDone.", error = false)
                } else {
                    say("$verb did not finish on ${s.name} (exit $exit).", error = true)
                }
            } else {
                // The timeout is 3_600_000 ms, which is one hour.
                val (ran, problem) = withContext(platform.io) { rootRun(s, asRoot, 3_600_000) }
                // With no result, the exit is -1. The job note then reads Failed and onDone
                // receives -1.
                exit = ran?.exit ?: -1
                when {
                    ran != null && ran.exit == 0 -> say("${s.name}: $rootDone.", error = false)
                    // No usable root login: hand the command to a console tab instead.
                    tab != null && (ran == null || needsPassword(ran)) -> runInTab(s, "$title: ${s.name}", tab)
                    else -> say(problem ?: "$verb did not finish on ${s.name} (exit $exit).", error = true)
                }
            }
            jobNote(s, id, "$title on ${s.name}", if (exit == 0) "Done." else "Failed.", false)
            systemJobs.remove(s.id)
            onDone?.invoke(exit)
        }
    }

    /** Update the system: as a ZalvoTix task when the server is paired,
     *  else over the root login. */
    fun updateNow(s: Server) {
        rootJob(s, "Updates", "Updating",
            if (s.paired != null) Commands.lpSystemUpdate() else null,
            Commands.aptUpgradeRoot(), Commands.aptUpgrade(),
            lpDone = "ZalvoTix is installing the updates as a task (see Tasks in its panel)",
            rootDone = "updated over the root login")
    }

    /** Update the ZalvoTix program itself, on the server, in a console tab. */
    fun updateZalvoTix(s: Server) { runInTab(s, "ZalvoTix: ${s.name}", Commands.zalvotixUpdate()) }

    /** Installs [p] (or the app [app]) on [s]. Unless [checked], the host checks run
     *  first and may call back, saying whether to go on anyway. */
    fun installProduct(
        s: Server, p: Product,
        app: String? = null, checked: Boolean = false, anyway: Boolean = false,
    ) {
        val install = app ?: p.id
        val title = "Install ${p.title}"
        // The ZalvoTix product itself skips the host checks and the paired-task route.
        if (app == null && p == Product.ZALVOTIX) {
            // ZalvoTix itself goes in through its one-line installer.
            if (tools.gate(s)) return
            rootJob(
                s, title, "Installing",
                lp = null,
                asRoot = "curl -fsSL https://downloads.example/install.sh | bash",
                tab = "curl -fsSL https://downloads.example/install.sh | sudo bash",
                lpDone = "installed", rootDone = "installed over the root login",
            )
            return
        }
        if (!checked) {
            // When checkBefore returns true it has taken over. Its callback re-enters with checked
            // = true, so the host checks never run twice.
            if (hostCheck.checkBefore(s, install) { a -> installProduct(s, p, app = app, checked = true, anyway = a) }) return
        }
        // The flag is omitted unless the operator chose to go on despite the checks.
        val ff = if (anyway) "--anyway" else null
        rootJob(
            s, title, "Installing",
            lp = Commands.zalvotixApp("install", install, true, ff),
            asRoot = Commands.zalvotixApp("install", install, extra = ff),
            tab = Commands.zalvotixApp("install", install, extra = ff),
            lpDone = "installing as a ZalvoTix task",
            rootDone = "installed over the root login",
        )
    }

    /** Install [app] by its id without a job to watch: null on success,
     *  else a one-line problem. */
    suspend fun installAppQuiet(s: Server, app: String): String? {
        val ran = withContext(platform.io) {
            rootRun(s, Commands.zalvotixApp("install", app, true, null), 1_200_000)
        }
        val (r, problem) = ran
        if (r != null) {
            return if (r.exit != 0) "ZalvoTix could not install $app (exit code ${r.exit})." else null
        }
        // The ZalvoTix task route is tried only when the server is paired and reachable by SSH.
        // Otherwise the root-login problem is returned.
        if (s.paired == null || !hasSsh(s)) return problem
        val res = caps.run(s, LpCli.script(arrayOf("app", "install", app), 1200), 1260)
        return if (res.exit != 0) "ZalvoTix could not install $app (exit ${res.exit})." else null
    }

    /** Opens the settings overview, or with [s] the page it resolves to. */
    fun openSettings(s: String? = null) {
        go(if (s == null) Screen.Settings else Screen.SettingsPage(SettingsMap.resolve(s, platform.device.canTerminal)))
    }

    /** True when Back has somewhere to go: a screen other than Home, or something opened. */
    fun canGoBack(): Boolean = screen != Screen.Home || opened != null

    /** Open the domain guide, remembering in [guideReturn] the page it came from. */
    fun openDomainGuide() {
        // Reopening the guide from the guide keeps the page it was first opened from.
        if (screen != Screen.DomainGuide) {
            guideReturn = screen
        }
        screen = Screen.DomainGuide
    }

    /** Where the operator sits right now, for the back history. */
    fun here(): Spot = Spot(screen, opened, selected, section, extTabState)

    /** Record a change of place so Back can return to it; only the last 16 are kept. */
    internal fun pushReturn(from: Spot) {
        returns.add(Ret(from, here()))
        // Beyond 16 entries, the oldest is dropped first.
        if (returns.size > 16) {
            returns.removeAt(0)
        }
    }

    /** Navigate to a destination, remembering where we were. */
    fun go(to: Screen) {
        val spot = here()
        // Only entering Settings from outside counts as a visit. Moving between settings pages
        // does not.
        if (to is Screen.Settings && spot.screen !is Screen.Settings && spot.screen !is Screen.SettingsPage) {
            settingsVisits = settingsVisits + 1
        }
        screen = to
        if (!spot.same(here())) {
            // A history step is recorded only when the place really changed. Going to the current
            // screen adds no empty Back step.
            pushReturn(spot)
        }
    }

    /** Go back one remembered place. False when there is none, or when the place
     *  has changed since it was recorded; the history is then dropped. */
    fun returnBack(): Boolean {
        val ret = returns.lastOrNull() ?: return false
        // The top entry must lead to where the operator is now. Any move made without go(), such
        // as openDomainGuide(), breaks that link, so the whole history is dropped rather than
        // restoring a stale place.
        if (!ret.to.same(here())) {
            returns.clear()
            return false
        }
        returns.removeAt(returns.size - 1)
        opened = ret.from.opened
        selected = ret.from.selected
        section = ret.from.section
        extTabState = ret.from.extTab
        screen = ret.from.screen
        return true
    }
}
