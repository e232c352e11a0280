package org.zalvotix.admin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.ServerSecrets
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.ssh.SshHost
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.web.FillPage
import org.zalvotix.admin.web.SecretsFillVault
import org.zalvotix.admin.web.WebFiller

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,

    private val screenHolder: MutableState<Screen>,
    private val openedHolder: MutableState<String?>,
    private val sectionHolder: MutableState<ServerSection>,
    private val extTabHolder: MutableState<String?>,
    private val sectionSheetHolder: MutableState<Boolean>,
    private val selectedHolder: MutableState<String?>,
    private val searchHolder: MutableState<String>,
    private val searchOpenHolder: MutableState<Boolean>,
    private val noticeHolder: MutableState<Notice?>,
    private val refreshingHolder: MutableState<Boolean>,
    val reach: SnapshotStateMap<String, Reach>,
    internal val unreachableSince: HashMap<String, Long>,
    private val hostsHolder: MutableState<List<SshHost>>,
    val checkResults: SnapshotStateMap<String, String>,
    private val checkingHolder: MutableState<Boolean>,
    val ssh: SshAccess,
    val companyKeys: CompanyKeys,
    private val namecheapViaLazy: Lazy<NamecheapVia>,
) {

    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }


    var demo = false

    internal var retryAfterUnlock: (() -> Unit)? = null

    private var retryAfterUnlockAt = 0L

    private var vaultSeen: SecretsStatus? = null


    private var vaultWasOpening = false


    /* Raised when the vault becomes available. */
    @Volatile private var wakeChecks = false


    fun allowPermission(id: String, then: (Boolean) -> Unit) {
        when (id) {
            // The VPN and the vault are apps: they are switched on or installed instead of
            // asked for, and the caller hears false.
            "librevpn" -> {
                if (libreVpnInstalled()) allowLibreVpn() else installLibreVpn()
                // The caller hears false because nothing was granted yet.
                then(false)
            }
            "librevault" -> { installLibreVault(); then(false) }
            else -> platform.permissions.request(id) { granted -> resumed++; then(granted) }
        }
    }

    fun allowAll(then: () -> Unit = {}, only: Set<String>? = null) {
        val pending = permissionRows()
            .filter { !it.granted && !it.optional && it.id != "librevpn" && it.id != "librevault" && (only == null || it.id in only) }
            .map { it.id }
        // Asks one after another, each once the previous answer is in.
        fun next(i: Int) {
            // With nothing pending, then runs at once.
            if (i >= pending.size) { then(); return }
            allowPermission(pending[i]) { next(i + 1) }
        }
        next(0)
    }

    fun withPermission(id: String, go: () -> Unit) {
        val row = permissionRows().firstOrNull { it.id == id }
        // An unknown id has no row and runs go directly; only a row known to be ungranted is asked
        // for.
        if (row?.granted == false) {
            allowPermission(id) { granted ->
                if (!granted) say("That needs ${permissionRows().firstOrNull { it.id == id }?.title ?: "a permission"} allowed in Android's settings.", error = true) else go()
            }
        } else {
            go()
        }
    }

    fun scanQr(then: (String) -> Unit) = withPermission("camera") { platform.qr.scan(then) }


    var screen by screenHolder

    var opened by openedHolder

    private var sectionState by sectionHolder

    private var extTabState by extTabHolder

    /* Choosing a section leaves any extension tab. */
    var section: ServerSection
        get() = sectionState
        set(v) {
            sectionState = v
            // Any extension tab is left, so onOverview and onSection can become true.
            extTabState = null
        }

    val extTab: String? get() = extTabState

    val onOverview: Boolean get() = sectionState == ServerSection.OVERVIEW && extTabState == null

    fun onSection(sec: ServerSection): Boolean = sectionState == sec && extTabState == null

    var sectionSheet by sectionSheetHolder

    var selected by selectedHolder

    var search by searchHolder

    var searchOpen by searchOpenHolder

    var notice by noticeHolder

    var refreshing by refreshingHolder


    var hosts by hostsHolder


    var checking by checkingHolder

    fun personActed() {
        EditionAsk.deliberate(System.currentTimeMillis())
        (platform.serverSecrets as? LibreVaultSecrets)?.person()
    }


    private fun afterPermissions(): IntroStage =
        if (partners.missing().isNotEmpty()) IntroStage.APPS else IntroStage.LOOK

    fun introNext() {
        // From LOOK, or any other stage, the intro ends and is marked as seen.
        introStage = when (introStage) {
            // Skips the permissions step when no required permission is missing.
            IntroStage.WELCOME -> if (permissionRows().none { !it.granted && !it.optional }) afterPermissions() else IntroStage.PERMISSIONS
            IntroStage.PERMISSIONS -> afterPermissions()
            IntroStage.APPS -> IntroStage.LOOK
            else -> { updateSettings(settings.copy(seenIntro = true)); IntroStage.NONE }
        }
    }

    /* True when the id was never seen unreachable, or has been for at least ms. */
    fun goneFor(id: String, ms: Long): Boolean {
        // An id with no recorded time counts as gone.
        val s = unreachableSince[id] ?: return true
        return platform.now() - s >= ms
    }


    /* ---- LibreVault vaults ----------------------------------------------------------------- */

    val secrets: ServerSecrets get() {
        /* Once per resume: the vault link is refreshed, and work that waited for the vault
           runs as soon as it is available. */
        if (secretsSeenResume != resumed) {
            secretsSeenResume = resumed
            (platform.serverSecrets as? LibreVaultSecrets)?.refresh()
            val waiting = retryAfterUnlock
            if (waiting != null && platform.serverSecrets.status == SecretsStatus.AVAILABLE) {
                // Cleared before running, so the work runs once even if secrets is read again
                // during it.
                retryAfterUnlock = null
                (platform.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                waiting()
            }
        }
        return platform.serverSecrets
    }

    val vaultApprovalWaiting: Boolean
        get() = (platform.serverSecrets as? LibreVaultSecrets)?.approvalWaiting == true

    /* Holds again back until the vault lets the app in; false when nothing is waiting. */
    fun waitForVaultApproval(again: () -> Unit): Boolean {
        if (!vaultApprovalWaiting) return false
        // Only one waiting action is kept; a later call replaces an earlier one.
        retryAfterUnlock = again
        say(if (secrets.status == SecretsStatus.AVAILABLE)
            "Allow ${Brand.name} in LibreVault to continue."
        else "Unlock LibreVault to continue.", error = true)
        return true
    }

    val secretsAvailable: Boolean get() { secretsRev; return secrets.status == SecretsStatus.AVAILABLE }

    val namecheapVia by namecheapViaLazy


    private var secretsSeenResume = 0
    private var vaultLookedAt = 0L

    internal fun vaultTick(nowMs: Long = platform.now()) {
        /* Looks at most once every two seconds. */
        val lookedAt = vaultLookedAt
        // Skips unless two seconds have passed since the last look. A clock that went backwards
        // gives a negative gap, which is not skipped. Example: looked at 10_000, then 11_999 is
        // skipped and 12_000 looks again.
        if (lookedAt >= 0 && nowMs - lookedAt in 0L until 2_000L) return
        vaultLookedAt = nowMs

        var s = platform.serverSecrets.status
        val opening = (platform.serverSecrets as? LibreVaultSecrets)?.openingHold == true
        // The first time the vault is seen available, checks are woken, unless the opening hold is
        // still on.
        if (s == SecretsStatus.AVAILABLE && !vaultEverOpen) { vaultEverOpen = true; if (!opening) wakeChecks = true }
        if (s == SecretsStatus.AVAILABLE && !opening) {
            if (vaultSeen != null && vaultSeen != SecretsStatus.AVAILABLE) wakeChecks = true
        }
        /* The opening hold just lifted with the vault available. */
        if (vaultWasOpening && !opening && s == SecretsStatus.AVAILABLE) { wakeChecks = true; secretsRev++ }
        // Remembered so the next tick can tell when the opening hold lifts.
        vaultWasOpening = opening

        /* A retry scheduled for a later time runs once it is due and the vault stayed open. */
        if (s == SecretsStatus.AVAILABLE && s == vaultSeen) {
            val due = retryAfterUnlockAt
            if (due > 0 && nowMs >= due) {
                val pending = retryAfterUnlock
                // Both fields are cleared before the call, so a retry that registers a new one
                // keeps it.
                retryAfterUnlockAt = 0
                retryAfterUnlock = null
                pending?.invoke()
            }
            return
        }

        if (s == vaultSeen) return
        val first = vaultSeen == null
        vaultSeen = s
        platform.log("librevault: ${s.name.lowercase()} (${(platform.serverSecrets as? LibreVaultSecrets)?.why ?: "no link"})")
        // The first reading only records the status.
        if (first) {
            if (s == SecretsStatus.AVAILABLE) companyKeys.moveHeld()
            return
        }
        // Bumping the resume count makes the next read of secrets refresh the vault link once.
        resumed++
        secretsRev++

        if (s == SecretsStatus.AVAILABLE) {
            companyKeys.moveHeld()
            patrol.runNow()
            val waiting = retryAfterUnlock
            if (waiting != null) {
                retryAfterUnlock = null
                (platform.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                waiting()
            }
        }
    }

    /* Only LibreVault can fill pages; without it there is no filler. */
    internal fun fillerFor(session: TerminalSession, quiet: (String) -> Boolean = { false }): WebFiller? {
        // Without LibreVault there is no filler, and callers get null.
        if (platform.serverSecrets !is LibreVaultSecrets) return null
        val page = object : FillPage {
            override fun screen(): String = session.screen()
            override fun send(text: String) = session.send(text)
        }
        return WebFiller(
            SecretsFillVault({ ownServerHosts() }, { platform.serverSecrets as? LibreVaultSecrets }),
            page,
            { work -> scope.launch { work() } },
            ownHosts = { ownServerHosts() },
            log = { m -> platform.log(m) },
            quiet = quiet,
        )
    }

}
