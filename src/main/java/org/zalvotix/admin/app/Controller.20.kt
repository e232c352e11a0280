package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val vaultFacts: VaultFacts,
    private val ovh: OvhHub,
    private val hetznerKey: HetznerKeyHub,
    private val alphavps: AlphaVpsHub,
    private val installer: Installer,
    private val keyHealth: KeyHealthHub,
    private val ext: ExtHub,
    private val keys: ManagedKeys,
    private val terminalTabs: SnapshotStateList<TermTab>,
) {
    /** The disk password held between asking for it and sending it; wiped when the unlock card closes. */
    internal var pendingSecret: CharArray? = null

    private var guideReturn: Screen = Screen.Home

    var unlockManualFor by mutableStateOf<String?>(null)

    /** Steps back one level. False when there is nowhere left to go. */
    fun goBack(): Boolean {
        // Open overlays (OVH sign-in, Hetzner key flow, AlphaVPS) take the back step before any
        // screen change, so a back press only closes the topmost layer.
        if (ovh.signIn != null) {
            ovh.signInBack()
            return true
        }
        if (hetznerKey.flow != null) {
            hetznerKey.back()
            return true
        }
        if (alphavps.shown) {
            alphavps.cancel()
            return true
        }
        // returnBack is skipped while the installer runs, so installer screens step back through
        // installer.back instead.
        if (!installer.active && returnBack()) {
            return true
        }
        when (val current = screen) {
            Screen.Home -> {
                // Home with no server opened is the root. Returning false lets the caller handle
                // the back press itself.
                if (opened == null) return false
                opened = null
                selected = null
            }
            Screen.Doors, Screen.Wizard -> installer.back()
            is Screen.SettingsPage -> screen = Screen.Settings
            is Screen.Account -> screen = Screen.SettingsPage("providers")
            Screen.Providers -> screen = Screen.SettingsPage("providers")
            Screen.ConnectOvh, is Screen.ProviderConnect ->
                screen = if (installer.active) Screen.Doors else Screen.Providers
            Screen.DomainGuide -> screen = guideReturn
            is Screen.DomainPart -> screen = Screen.DomainView((screen as Screen.DomainPart).name)
            is Screen.DomainMove -> screen = Screen.DomainView((screen as Screen.DomainMove).name)
            is Screen.DomainView, Screen.BuyDomain -> {
                // Buying a domain during installation goes back to the installer's Doors and ends
                // the buying step.
                if (installer.active && screen == Screen.BuyDomain) {
                    installer.buying = false
                    screen = Screen.Doors
                } else {
                    screen = Screen.Home
                    section = ServerSection.DOMAINS
                }
            }
            Screen.ImportSsh -> screen = if (installer.active) Screen.Doors else Screen.Home
            is Screen.Rename -> {
                sshNames.plan = null
                screen = Screen.Home
            }
            is Screen.MoveServer -> {
                opened = (screen as Screen.MoveServer).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RestoreServer -> {
                serverRestore.leave()
                (screen as Screen.RestoreServer).serverId.takeIf { it.isNotBlank() }?.let {
                    opened = it
                    selected = it
                }
                screen = Screen.Home
            }
            is Screen.DiskSpace -> {
                opened = (screen as Screen.DiskSpace).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RemoveServer -> {
                removal.leave()
                screen = Screen.Home
            }
            is Screen.VaultCopy -> {
                vaultCopy.leave()
                val serverId = (screen as Screen.VaultCopy).serverId
                opened = serverId
                selected = serverId
                screen = Screen.Home
            }
            is Screen.RenewDisk -> {
                val serverId = (screen as Screen.RenewDisk).serverId
                servers.firstOrNull { it.id == serverId }?.let { keyHealth.leave(it) }
                opened = serverId
                selected = serverId
                section = ServerSection.SAFETY
                screen = Screen.Home
                return true
            }
            is Screen.TidyBackups -> {
                opened = (screen as Screen.TidyBackups).serverId
                selected = opened
                section = ServerSection.BACKUPS
                screen = Screen.Home
            }
            is Screen.DiskGrow -> {
                opened = (screen as Screen.DiskGrow).serverId
                selected = opened
                section = ServerSection.SETUP
                screen = Screen.Home
            }
            is Screen.NetworkView, is Screen.ServerNetwork -> screen = Screen.Networks
            Screen.Alerts -> screen = Screen.Notices
            Screen.Invite -> {
                // False from back means the wizard is on its first step, so it is reset and left.
                if (!inviteWizard.back()) {
                    inviteWizard.reset()
                    screen = Screen.Home
                }
            }
            is Screen.Ext -> {
                val page = ext.page((screen as Screen.Ext).id)
                // Extension pages in the "settings" group return to Settings; all others return to
                // Home.
                screen = if (page?.group == "settings") Screen.Settings else Screen.Home
            }
            else -> screen = Screen.Home
        }
        return true
    }

    internal fun runInTab(s: Server, title: String, remote: String) {
        startTask(s, title, remote)
    }

    /**
     * Runs [remote] on [s]: on the phone when it has no terminal, else in a terminal tab, else
     * (when [outside]) in an outside terminal. True when a tab or phone run took it.
     */
    fun startTask(
        s: Server,
        title: String,
        remote: String,
        show: Boolean = true,
        outside: Boolean = true,
        onDone: ((Int) -> Unit)? = null,
    ): Boolean {
        // A device with no terminal but able to run ssh runs the task on the phone. No tab or
        // outside terminal is tried.
        if (!p.device.canTerminal && p.device.canRunSsh && ssh.canDrive) {
            return phoneRun(s, title, remote, show, onDone)
        }
        // Without an agent environment nothing is started, not even an outside terminal.
        val env = agentEnv() ?: return false
        val argv = keys.inject(s, Commands.sshRun(sshReady(s), remote))
        if (wide && p.terminals.available) {
            val tab = TermTab(newId(), s.id, title)
            // The exit callback marks the tab ended and hands the code to onDone through scope.
            // onDone is given only to the phone run and to a tab; the outside terminal path never
            // calls it.
            val session = p.terminals.open(title, argv, env) { code: Int ->
                tab.ended = true
                scope.launch {
                    onDone?.invoke(code)
                }
            }
            // When no tab session opens, the task may still go to an outside terminal, but the
            // result is false because no tab took it.
            if (session == null) {
                if (outside) {
                    report(p.launcher.terminal(title, argv, settings.terminal, env))
                }
                return false
            }
            tab.session = session
            terminalTabs.add(tab)
            // With show false the tab is added without switching screen, server or active tab.
            if (show) {
                screen = Screen.Home
                select(s.id)
                activeTab = tab.id
            }
            return true
        }
        if (outside) {
            report(p.launcher.terminal(title, argv, settings.terminal, env))
        }
        return false
    }

    private fun noFiles(): Boolean {
        if (p.files.available) return false
        say("Saving a file is not available on this device yet. Do this from ${Brand.name} on a computer.", true)
        return true
    }

    fun vaultSure(): Boolean {
        // Read the revision so that this is re-evaluated when the secrets change.
        secretsRev
        if (secrets.status != SecretsStatus.AVAILABLE) return false
        val vault = p.serverSecrets as? LibreVaultSecrets ?: return true
        // A LibreVault store is also unsure while it is opening or waiting for approval. Any other
        // store is sure once it is available.
        return !vault.opening && !vault.approvalWaiting
    }

    fun vaultSureFor(kind: SecretKind, id: String): Boolean {
        if (!vaultSure()) return false
        val vault = p.serverSecrets as? LibreVaultSecrets
        // Only LibreVault tracks per-item doubt, so other stores are sure for every item.
        return vault == null || !vault.isUnsure(kind, id)
    }

    fun diskPasswordAbsent(s: Server): Boolean {
        // Read only so this is re-evaluated when the secrets change.
        secretsRev
        // While the vault is unsure about this password, it is never reported absent.
        if (!vaultSureFor(SecretKind.DISK_PASSWORD, s.id)) return false
        if (p.serverSecrets !is LibreVaultSecrets) {
            return quietly { secrets.isAbsent(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        val fact = vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)
        // A fact not yet known counts as not absent, so no missing-password prompt shows before
        // LibreVault has answered.
        return fact != null && !fact.held
    }

    fun diskPasswordMissingToDo(s: Server): Boolean =
        diskPasswordAbsent(s) && !joinSettling(s)

    fun savedUnlock(s: Server): Boolean {
        secretsRev
        if (p.serverSecrets !is LibreVaultSecrets) {
            return quietly { secrets.has(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        val fact = vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)
        // A fact not yet known counts as not held.
        return fact != null && fact.held
    }

    /** Runs [block] through LibreVault's quiet path when there is one; otherwise, or when that gives nothing, directly. */
    fun <T> quietly(block: () -> T): T =
        (p.serverSecrets as? LibreVaultSecrets)?.quietly(block) ?: block()

    fun forgetUnlock(s: Server) {
        secrets.remove(SecretKind.DISK_PASSWORD, s.id)
        // Bumping the revision makes readers of secretsRev re-evaluate.
        secretsRev++
    }

    fun unlock(s: Server) {
        p.log("unlock ${s.name}: unlock card requested (unlock address=${s.unlock != null})")
        if (s.unlock == null) return
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        openUnlock(s)
    }

    fun openUnlock(s: Server) {
        // Reopening the same server keeps its card. Any other card is closed first so its pending
        // password is wiped.
        if (unlockPanel?.serverId == s.id) return
        closeUnlock()
        unlockPanel = UnlockPanel(s.id)
    }

    fun closeUnlock() {
        // The card is marked closed before it is dropped, so work still holding it can see it
        // ended.
        unlockPanel?.closed = true
        wipePending()
        unlockPanel = null
    }

    internal fun wipePending() {
        // The password characters are overwritten with zero characters before the reference is
        // dropped.
        pendingSecret?.fill('\u0000')
        pendingSecret = null
    }

    fun unlockExternal(s: Server) {
        val env = agentEnv() ?: return
        val argv = Commands.unlock(s, p.launcher.knownHostsUnlockPath()) ?: return
        report(p.launcher.terminal("${s.name} unlock", argv, settings.terminal, env))
    }

    fun submitUnlock(s: Server, typed: String) {
        // A submit counts only for the card open for this server.
        val panel = unlockPanel?.takeIf { it.serverId == s.id }
        if (panel == null) {
            p.log("unlock ${s.name}: submit ignored, no card open for it")
            return
        }
        if (!panel.canSubmit) {
            p.log("unlock ${s.name}: submit ignored, the card is busy (${panel.phase})")
            return
        }
        // Only whether something was typed is logged, never the text.
        p.log("unlock ${s.name}: submit (typed=${typed.isNotEmpty()}), asking LibreVault for the saved disk password")
        // An empty field means use the saved password. It is fetched in a coroutine because
        // LibreVault may wait for approval. Typed text is submitted at once with no saved value.
        if (typed.isEmpty()) {
            panel.phase = UnlockPhase.CONNECTING
            panel.message = "Asking LibreVault for the saved password. If it asks, allow it there."
            scope.launch {
                submitWith(s, panel, typed, secrets.get(SecretKind.DISK_PASSWORD, s.id))
            }
            return
        }
        submitWith(s, panel, typed, null)
    }
}
