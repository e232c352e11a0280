/*
 * Derives an edition vault status from the vault secrets object, picking the first matching reason
 * in a fixed order of priority.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.api.EditionColors
import org.zalvotix.admin.api.EditionContext
import org.zalvotix.admin.api.EditionSecretKind
import org.zalvotix.admin.api.EditionSecrets
import org.zalvotix.admin.api.EditionServer
import org.zalvotix.admin.api.EditionVault
import org.zalvotix.admin.api.EditionVaultReason
import org.zalvotix.admin.api.EditionVaultStatus
import org.zalvotix.admin.api.ExtAction
import org.zalvotix.admin.api.ExtCard
import org.zalvotix.admin.api.ExtChip
import org.zalvotix.admin.api.ExtPage
import org.zalvotix.admin.api.ExtProbe
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.api.ExtSettingsSection
import org.zalvotix.admin.api.ExtWhere
import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.api.ProbeReading
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.Lp

fun vaultStatusOf(v: LibreVaultSecrets, brand: String): EditionVaultStatus {
    // Outside NOT_INSTALLED and AVAILABLE, the allow-state outcomes win over notAllowed,
    // notRunning and setup, and LOCKED is the fallback; vaultSetUp counts only when it is exactly
    // false.
    val why = when (v.status) {
        SecretsStatus.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
        SecretsStatus.AVAILABLE -> EditionVaultReason.READY
        else -> when {
            v.allowState == AllowState.REFUSED -> EditionVaultReason.REFUSED
            v.allowState == AllowState.WAITING -> EditionVaultReason.WAITING_FOR_ALLOW
            v.allowState == AllowState.DECLINED -> EditionVaultReason.DECLINED
            v.notAllowed -> EditionVaultReason.NOT_ALLOWED
            v.notRunning -> EditionVaultReason.NOT_RUNNING
            v.vaultSetUp == false -> EditionVaultReason.NOT_SET_UP
            else -> EditionVaultReason.LOCKED
        }
    }
    // The vault kind is always NOT_INSTALLED; only the brand and the reason vary.
    return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brand, why)
}

/**
 * The extension hub: the boundary between an extension and the app.
 *
 * - Reads get a plain-data copy of server state ([EditionServer]), never the live store.
 * - `ctx.secrets` is limited to the disk password, root password, SSH key and company key,
 *   with explicit validation and no raw vault-entry API.
 * - `runAction` never executes; it asks for the user's confirmation through [ask] first.
 * - The app calls [poll] per server to run the registered probes.
 */
class ExtHub(private val c: Controller) {

    /** The latest reading per "serverId|probeId" — in-memory, never disk. */
    val readings = mutableStateMapOf<String, ProbeReading>()

    // Each server's probes run at most once per `poll`.
    // `epoch[serverId]` bumps every poll; `ran[key]` records the epoch a probe
    // last did its work, so further carriers looking at that server that round skip it.
    private val epoch = HashMap<String, Int>()
    private val ran = HashMap<String, Int>()
    // The last batch of notices each probe told the journal about — a looping alarm lands in
    // the journal ONCE, and only a notice that was not in the batch before is told again.
    private val told = HashMap<String, Set<String>>()

    /** Server probes that actually rode an SSH session — a pill answering from cache is free and is not counted. */
    var sent = 0; private set

    /** Pre-checks that rode an SSH session. Cached answers are NOT counted. */
    var sentPre = 0; private set

    // The last pre-check verdict for each "serverId|probeId", and when it was taken.
    private val pre = HashMap<String, Pair<Boolean, Long>>()

    /** Whether any extension carrier is registered. */
    val active: Boolean get() = Extensions.let {
        // True if any single kind of carrier has at least one entry.
        it.actions.isNotEmpty() || it.probes.isNotEmpty() || it.serverTabs.isNotEmpty() ||
            it.cards.isNotEmpty() || it.pages.isNotEmpty() || it.settingsSections.isNotEmpty()
    }

    /** A server as an extension may see it — a copy, frozen at the moment asked. */
    fun view(s: Server): EditionServer {
        val st = c.status[s.id]
        // Apps from the live status win over those stored on the server.
        val apps = st?.apps ?: s.apps.orEmpty()
        return EditionServer(
            s.id,
            s.name,
            s.host,
            s.sshUser,
            c.reach[s.id] == Reach.ONLINE,
            apps,
            Extensions.probes.mapNotNull { p ->
                readings["${s.id}|${p.id}"]?.let { p.id to it }
            }.toMap(),
        )
    }

    /** False when the user has hidden this extension item. */
    private fun shown(id: String): Boolean = !Extensions.isExtHidden(id)

    fun topPages(): List<ExtPage> =
        Extensions.ordered(
            Extensions.pages.filter { it.group != "settings" && shown(it.id) }.sortedBy { it.order },
        ) { "ext:${it.id}" }

    fun page(id: String) = Extensions.pages.find { it.id == id && shown(id) }

    /** A paired member server gets no extension tabs. */
    fun tabsFor(s: Server): List<ExtServerTab> {
        // Returns before building a view when there is nothing to filter.
        if (Extensions.serverTabs.isEmpty() || s.paired?.isMember == true) return emptyList()
        val ed = view(s)
        return Extensions.ordered(
            Extensions.serverTabs.filter { shown(it.id) && runCatching { it.visibleFor(ed) }.getOrDefault(false) }
                .sortedBy { it.order },
        ) { "ext:${it.id}" }
    }

    fun tabGroups(s: Server) = tabsFor(s).groupBy { it.group }.toList()

    fun openTab(s: Server): ExtServerTab? = c.extTab?.let { id -> tabsFor(s).find { it.id == id } }

    /** Cards an extension offered for this spot, for the server asked about (if any). */
    fun cardsFor(where: ExtWhere, s: Server?): List<ExtCard> {
        val ed = s?.let { view(it) }
        return Extensions.ordered(
            Extensions.cards.filter {
                it.where == where && shown(it.id) && runCatching { it.visibleFor(ed) }.getOrDefault(false)
            }.sortedBy { it.order },
        ) { "ext:${it.id}" }
    }

    fun settingsSectionsList(): List<ExtSettingsSection> =
        Extensions.settingsSections.filter { shown(it.id) }.sortedBy { it.order }

    fun settingsSection(id: String) = settingsSectionsList().find { it.id == id }

    fun actionsFor(s: Server, ids: List<String>): List<ExtAction> {
        if (ids.isEmpty() || s.paired?.isMember == true) return emptyList()
        val ed = view(s)
        // Duplicate ids are asked once, and unknown ids are dropped. A predicate that throws
        // counts as "not offered".
        return ids.distinct().mapNotNull { Extensions.action(it) }.filter {
            shown(it.id) && runCatching { it.appliesTo(ed) && it.visibleFor(ed) }.getOrDefault(false)
        }
    }

    /** An action waiting for the user's confirmation. */
    var asking: Ask? by mutableStateOf(null); private set
    class Ask(val server: Server, val action: ExtAction)

    /**
     * Asks for an extension action. Returns false — and changes nothing — when this server is not
     * offered it, so a button showing never has to decide on its own whether the press is allowed.
     */
    fun ask(s: Server, a: ExtAction): Boolean {
        /**
         * Goes through the same filter as the buttons, so a hidden, member-paired or non-applying
         * action is refused here too.
         */
        if (actionsFor(s, listOf(a.id)).isEmpty()) return false
        asking = Ask(s, a)
        return true
    }
    fun cancelAsk() { asking = null }

    /**
     * Runs the asked action. Re-checks everything at confirm time — the server
     * may have lost reach or gained a read-only key while the dialog was open.
     */
    fun confirmAsk() {
        // The dialog is cleared before the checks, so every early return below still dismisses it.
        val a = asking ?: return; asking = null
        // The Ask holds the server as it was asked; this fetches the current one by id, and a
        // removed server ends the run.
        val server = c.servers.find { it.id == a.server.id } ?: return
        if (actionsFor(server, listOf(a.action.id)).isEmpty()) return
        // Demo mode never starts a task, even for an action that passed every check.
        if (c.demo || !c.hasSsh(server) || server.readOnlyKey ||
            c.reach[server.id] != Reach.ONLINE || c.sshMode[server.id] != SshMode.OK) {
            c.say("Couldn't reach ${server.name} to run that.", true); return
        }
        c.startTask(server, a.action.label, a.action.command, a.action.showsOutput)
    }

    /** The chips of all this server's probe readings, filtered to the tab asking. */
    fun chipsFor(s: Server, tabId: String): List<ExtChip> =
        view(s).probes.values.flatMap { it.chips }.filter { it.tab == tabId }

    /**
     * Polls every probe against one server. Does nothing in demo mode or when the server is
     * unreachable, has a read-only key or its SSH is not usable. One failing probe never
     * stops the next.
     */
    suspend fun poll(s: Server) {
        // Checked here, so no caller can reach SSH on an extension's behalf without these rules.
        if (Extensions.probes.isEmpty() || c.demo) return
        if (!c.hasSsh(s) || s.readOnlyKey ||
            c.reach[s.id] != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return
        // This server's probes run once per poll, collectively — bump the round this server's pills ask against.
        epoch[s.id] = (epoch[s.id] ?: 0) + 1
        // Runs over a list taken when the round starts.
        for (probe in Extensions.probes.toList()) {
            try { runOnce(s, probe) } catch (_: Throwable) {
                // A probe that fails shows nothing and asks nothing.
            }
        }
    }

    /**
     * Runs one probe against one server, outside the fixed [poll] rate. Returns the reading,
     * or null when the probe doesn't apply or signing in fails. Within a round the probe runs
     * once, and every later caller for this server that round is served from cache.
     */
    suspend fun runOnce(s: Server, p: ExtProbe): ProbeReading? {
        val key = "${s.id}|${p.id}"
        val round = epoch[s.id] ?: 0
        if (ran[key] == round) return readings[key] // already asked this server this round
        // The round is marked before any work, so a probe that does not apply, fails to sign in or
        // fails its command is not retried until the next poll. Before any poll the round is 0, so
        // the first direct call runs and later ones are served from cache.
        ran[key] = round
        if (!runCatching { p.appliesTo(view(s)) }.getOrDefault(false)) return null
        val signedIn = withContext(c.p.io) { c.ssh.signIn(s, false) }
        if (signedIn != SignIn.OK) return null // no session to ask over

        // `null` covers "does not say" and "the connection broke"
        if (p.precheck != null) when (precheck(s, p)) {
            // A "no" drops the last reading, so a probe that stopped applying stops showing chips.
            false -> { readings.remove(key); return null }
            null -> return readings[key] // keep what we have rather than guess
            true -> Unit
        }

        // Counted only once the pre-check has passed, so skipped probes never add to sent.
        sent++
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), p.command, null, p.limitSec * 1000))
        }
        // A failed or timed-out command leaves the reading and the told set untouched, so no
        // notice is repeated or cleared.
        if (r.exit != 0 || r.timedOut) return readings[key] // a failed probe keeps its last reading and stays quiet
        // Output that fails to parse, or parses to null, keeps the last reading.
        val parsed = runCatching { p.parse(r.out) }.getOrNull() ?: return readings[key]
        readings[key] = parsed
        // Only a NEW notice reaches the journal.
        val fresh = parsed.notices.filter { it !in told[key].orEmpty() }
        // The told set is replaced by the current batch, not added to. For batches {A,B}, then
        // {B}, then {A,B}, notice A is told on the first and the third.
        told[key] = parsed.notices.toSet()
        for (n in fresh) runCatching { c.notices.tell(s.name, n, false) }
        return parsed
    }

    /**
     * Runs a probe's pre-check and reads the answer, reusing a verdict younger than the
     * probe's keep time.
     *
     * `true`/`false` is an answer (exit 0 or not); `null` is NOT an answer — the command timed out or
     * the connection failed (exit 255). [runOnce] removes the reading on `false` and keeps it on `null`.
     */
    private suspend fun precheck(s: Server, p: ExtProbe): Boolean? {
        val key = "${s.id}|${p.id}"
        val now = c.p.now()
        pre[key]?.let { (was, at) ->
            if (now - at < p.precheckKeepSec * 1000L) return was // a recent verdict still holds
        }
        sentPre++
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(
                SshTo.OfServer(s), c.bank.who(s), p.precheck!!, null,
                p.precheckLimitSec * 1000,
            ))
        }
        // Both of these are OUR command not running, which proves nothing about the server — do NOT cache them.
        if (r.timedOut || r.exit == 255) return null
        // Any exit other than 0 or 255 is a firm "no" and is cached like a "yes".
        val says = r.exit == 0
        pre[key] = says to now
        return says
    }

    /** A server that is no longer online loses its cached pre-check verdicts. */
    fun noteReach(serverId: String, r: Reach) {
        // The trailing "|" in the prefix keeps server "ab" from clearing the verdicts of server
        // "abc". Readings and told notices are kept.
        if (r != Reach.ONLINE) pre.keys.removeAll { it.startsWith("$serverId|") }
    }

    /** An extension context, optionally for one server and with an argument. */
    fun context(server: Server?, arg: String? = null): EditionContext = Ctx(server, arg)

    private inner class Ctx(
        private val sv: Server?,
        override val arg: String?,
    ) : EditionContext {

        override val brandName: String get() = Brand.name
        override val servers: List<EditionServer> get() = c.servers.map { view(it) }
        override val server: EditionServer? get() = sv?.let { view(it) }

        override val colors: EditionColors get() = EditionColors(
            Lp.cyan, Lp.ink, Lp.muted, Lp.faint,
            Lp.green, Lp.amber, Lp.red,
            Lp.card, Lp.cardBorder,
        )

        private fun serverOf(e: EditionServer?) = c.servers.find { it.id == e?.id }

        override fun probeResult(probeId: String, server: EditionServer?) = server?.let { readings["${it.id}|$probeId"] }

        override suspend fun runProbe(probeId: String, server: EditionServer?): ProbeReading = runProbeOrNull(probeId, server) ?: ProbeReading()

        private suspend fun runProbeOrNull(probeId: String, server: EditionServer?): ProbeReading? {
            val probe = Extensions.probes.find { it.id == probeId } ?: return null
            // The extension's copy is mapped back to the live server by id, so its fields are
            // never used to reach a host. An unknown id gives null.
            val real = serverOf(server) ?: return null
            // An unusable server is answered from the last reading without touching SSH.
            return if (!c.hasSsh(real) || real.readOnlyKey ||
                c.reach[real.id] != Reach.ONLINE || c.sshMode[real.id] != SshMode.OK) readings["${real.id}|$probeId"]
            else runOnce(real, probe)
        }

        override fun runAction(actionId: String, server: EditionServer?) {
            val a = Extensions.action(actionId) ?: return
            ask(serverOf(server) ?: return, a)
        }

        // -- LibreVault -------------------------------------------------------

        override val vault: EditionVault get() = vaultStatus.state

        override val vaultStatus: EditionVaultStatus get() {
            // Any secret store other than LibreVault shows as not installed.
            val lv = c.p.serverSecrets as? LibreVaultSecrets
                ?: return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brandName)
            lv.changes // read so that observers refresh when the vault changes
            return vaultStatusOf(lv, brandName)
        }

        override val secrets: EditionSecrets get() {
            val lv = c.p.serverSecrets as? LibreVaultSecrets ?: return EditionSecrets.None
            return object : EditionSecrets {
                override fun get(kind: EditionSecretKind, id: String): String? =
                    if (!this@ExtHub.isSecretOk(kind, id)) null
                    else lv.get(kind.kind(), id)

                /**
                 * An empty value is refused before the vault is called, since && stops at the
                 * first false.
                 */
                override fun save(kind: EditionSecretKind, id: String, value: String): Boolean =
                    this@ExtHub.isSecretOk(kind, id) && value.isNotEmpty() && lv.save(kind.kind(), id, value)
            }
        }

        override fun connectVault() {
            c.personActed()
            if (vault == EditionVault.NOT_INSTALLED) LibreVaultNeeded.install(c)
            else LibreVaultNeeded.unlock(c)
        }

        // -- Feedback and navigation ------------------------------------------

        override fun say(text: String, error: Boolean) = c.say(text, error)
        override fun notify(title: String, body: String) { c.notices.tell(title, body, false) }

        override fun openUrl(url: String) {
            when {
                url.startsWith("https://", true) || url.startsWith("http://", true) -> c.openUrl(url)
                else -> Unit // only web links are opened
            }
        }

        override fun openServer(serverId: String, tab: String?) {
            val s = c.servers.find { it.id == serverId } ?: return
            when {
                tab == null -> c.openSection(s, ServerSection.OVERVIEW)
                // An "ext:" tab opens an extension tab. Other names are matched against the
                // built-in sections ignoring case, and an unknown name does nothing.
                tab.startsWith("ext:") -> c.openExtTab(s, tab.removePrefix("ext:"))
                else -> ServerSection.entries.find { it.name.equals(tab, true) }?.let { c.openSection(s, it) }
            }
        }

        override fun openSettings(page: String?) = c.openSettings(page)
        override fun openPage(id: String, arg: String?) { c.openExt(id, arg) }
        override fun goHome() { c.setScreen(Screen.Home); c.select(null) }

        private fun EditionSecretKind.kind(): SecretKind = when (this) {
            EditionSecretKind.DISK_PASSWORD -> SecretKind.DISK_PASSWORD
            EditionSecretKind.ROOT_PASSWORD -> SecretKind.ROOT_PASSWORD
            EditionSecretKind.SSH_KEY -> SecretKind.SSH_KEY
            EditionSecretKind.COMPANY_KEY -> SecretKind.COMPANY_KEY
        }
    }

    /**
     * The id must be non-blank and at most 200 characters. Every kind but the company key must
     * name a known server.
     */
    private fun isSecretOk(kind: EditionSecretKind, id: String): Boolean =
        id.isNotBlank() && id.length <= 200 && (kind == EditionSecretKind.COMPANY_KEY || c.servers.any { it.id == id })
}
