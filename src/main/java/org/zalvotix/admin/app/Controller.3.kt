package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.PortalPrefs
import org.zalvotix.admin.vpn.VaultLinkServer

class Controller @Throws(IOException::class) constructor(
    val p: Platform,
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + p.io + CoroutineExceptionHandler { _, e -> p.log(e) },
    ),
) {
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()

    private var settingsState by mutableStateOf(Settings())
    var settings: Settings
        get() = settingsState
        set(value) {
            // Each assignment applies the look again, even when the new value equals the old one.
            settingsState = value
            Look.setPortalChosen(value.portalChosen)
            Look.apply(
                value.themePreset,
                value.themeAccent,
                value.startupAnimation,
                PortalPrefs(
                    value.portalShow,
                    value.portalColors,
                    value.portalColor1,
                    value.portalColor2,
                    value.portalBlend,
                    value.portalSpeed,
                ),
            )
        }

    var introStage by mutableStateOf(IntroStage.NONE)

    fun startIntro() {
        // The intro starts only on a first run: neither done flag is set and no server exists yet.
        if (!settings.introDone && !settings.firstRunDone && servers.isEmpty()) introStage = IntroStage.WELCOME
    }

    // Read by checks that must be re-evaluated when the app is resumed.
    var resumed by mutableStateOf(0)

    /** LibreVPN is asked for: networks are available and the viewer's partner apps include LibreVPN. */
    fun libreVpnNeeded(): Boolean =
        p.networks.available &&
            PartnerApps.forPerson(partners.viewer()).any { it.id == PartnerApps.libreVpn.id }

    /** Installed on this phone; without an installer, any partner VPN state other than NONE counts. */
    fun libreVpnInstalled(): Boolean {
        // Re-evaluated on resume so coming back after an install clears the gate.
        resumed
        // Reading resumed makes Compose readers of this check run again after each resume.
        return if (p.installer.available) p.installer.installed(PartnerApps.libreVpn.pkg)
        else p.networks.partner() != org.zalvotix.admin.platform.PartnerState.NONE
    }

    /** How the app should behave right now. */
    val vpnGate: VpnGate.State
        get() = VpnGate.state(libreVpnNeeded(), libreVpnInstalled(), settings.libreVpnSkipped, libreVpnAllowed())

    /**
     * Whether the phone lets traffic past LibreVPN. Asked once per resume and held until the next one. A read that fails is taken as allowed.
     */
    private var vpnAllowedAt = 0
    private var vpnAllowedWas = false
    fun libreVpnAllowed(): Boolean {
        // Without an installer, or with LibreVPN not installed, this check never holds the gate;
        // the installed check covers that case.
        if (!p.installer.available || !p.installer.installed(PartnerApps.libreVpn.pkg)) return true
        val now = resumed
        if (now != vpnAllowedAt) {
            vpnAllowedAt = now
            // Any exception from the partner query counts as allowed, and that answer is kept
            // until resumed changes.
            vpnAllowedWas = runCatching {
                p.networks.partner() == org.zalvotix.admin.platform.PartnerState.HOLDS
            }.getOrDefault(true)
        }
        return vpnAllowedWas
    }

    /** From the gate, open LibreVPN and ask it for the VPN. A failure is ignored. */
    fun allowLibreVpn() {
        // Any exception from opening LibreVPN is dropped, and the prompt stays as it was.
        runCatching { p.networks.openPartner(true) }
    }

    /** Whether a missing LibreVault holds the app, unless the app was already opened without it. */
    val vaultGated: Boolean
        get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())

    /** Set once the app was opened without LibreVault; kept in memory only. */
    private var vaultOpenedOnce by mutableStateOf(false)

    /** True when the way in without the vault should appear: the vault would hold the app and the partner error is about the vault. */
    val vaultWayIn: Boolean
        get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
            && partners.error != null && partners.errorApp == vaultPartner.id

    /** Open the app without the vault when that way in is offered. */
    fun openWithoutVault() {
        // vaultWayIn is checked again here, so a press on a stale button does nothing once the way
        // in is no longer offered.
        if (vaultWayIn) {
            vaultOpenedOnce = true
            finishVpnGate()
        }
    }

    // The skip checkbox and the prompt flag of the VPN gate step, held here rather than on the screen.
    var vpnSkipBox by mutableStateOf(false)
    var vpnAsk by mutableStateOf(false)

    /**
     * Whether the VPN gate shows: no intro is running, and the app or the vault is blocked, or a step was asked for and is blocked.
     */
    val vpnGateShown: Boolean
        get() = introStage == IntroStage.NONE && (
            VpnGate.blocksApp(vpnGate) || vaultGated ||
                vpnAsk && VpnGate.blocksStep(vpnGate))

    // What a connection was waiting to do, so the blocked step can carry on. Null when the prompt was reached on its own.
    private var vpnPending: (() -> Unit)? = null

    /** Run a connection action now, or hold it behind the VPN prompt while the step is blocked. */
    fun afterVpnGate(go: () -> Unit) {
        if (!vpnStepBlocked()) {
            go()
            return
        }
        // Only one action is held: a second blocked call replaces the first, which never runs.
        vpnAsk = true
        vpnPending = go
    }

    /** Typing the confirmation phrase waives this gate for good. */
    fun skipLibreVpn(typed: String): Boolean {
        if (!VpnGate.phraseOk(typed)) return false
        updateSettings(settings.copy(libreVpnSkipped = true))
        finishVpnGate()
        return true
    }

    /** Close the prompt and run the held action, if there is one. */
    fun finishVpnGate() {
        vpnAsk = false
        // The held action is taken out before it runs, so an action that reaches finishVpnGate or
        // afterVpnGate again cannot run a second time.
        val pending = vpnPending
        vpnPending = null
        if (pending != null) {
            // What was blocked was a connection: carry it on, this once past the step.
            vpnAnswered = true
            // The flag is cleared in finally so an exception from the held action cannot leave
            // later connection steps passing the gate.
            try {
                pending()
            } finally {
                vpnAnswered = false
            }
        }
    }

    /** True while a held action runs after the prompt was answered, so that action passes the step. */
    private var vpnAnswered = false

    // vpnAnswered lets exactly the action run by finishVpnGate through; every other caller still
    // sees the gate.
    fun vpnStepBlocked(): Boolean = VpnGate.blocksStep(vpnGate) && !vpnAnswered

    /** Install LibreVPN through the installer, or open its download page when there is none. */
    fun installLibreVpn() {
        // Without an installer, the download page opens in place of an install.
        if (p.installer.available) partners.install(PartnerApps.libreVpn) else p.launcher.openUrl("https://app.example/vpn", false, "")
    }

    internal var partnerList: List<PartnerApp> = emptyList()

    // The partner app that serves as LibreVault for this build.
    internal var vaultPartner: PartnerApp = PartnerApps.libreVault

    // Keeps a member's vault state for the link list.
    private val memberVault = MemberVaultHub(this)

    /**
     * Whether LibreVault has a download and is offered to the viewer.
     */
    fun libreVaultNeeded(): Boolean =
        vaultPartner.apkUrl.isNotBlank() && PartnerApps.forPerson(partners.viewer(), listOf(vaultPartner)).isNotEmpty()

    /** Whether LibreVault is installed on this phone or, without an installer, known to the server secrets helper. */
    fun libreVaultInstalled(): Boolean {
        // Re-evaluated when coming back here, so returning from the store clears the prompt.
        resumed
        return if (p.installer.available) {
            p.installer.installed(vaultPartner.pkg)
        } else {
            // Without an installer, ask the server secrets helper instead.
            p.serverSecrets.status != org.zalvotix.admin.platform.SecretsStatus.NOT_INSTALLED
        }
    }

    /** Install LibreVault through the installer, or open its download page when there is none. */
    fun installLibreVault() {
        if (p.installer.available) {
            partners.install(vaultPartner)
        } else {
            val url = vaultPartner.computerUrl
            p.launcher.openUrl(if (url.isBlank()) "https://app.example/download/" else url, false, "")
        }
    }

    /**
     * Whether to show the Fetch LibreVault row: LibreVault is offered here, or there is no installer and a computer download exists.
     */
    fun canFetchLibreVault(): Boolean =
        libreVaultNeeded() || !p.installer.available && vaultPartner.computerUrl.isNotBlank()

    /** The way back into LibreVault once it is on this device: open it, or fall back to installing it if the phone no longer knows the package. One button, one job. */
    fun connectLibreVault() {
        // openApp is tried only when the vault counts as installed. A false result from it also
        // falls back to installing.
        if (!libreVaultInstalled() || !p.launcher.openApp(vaultPartner.pkg)) {
            installLibreVault()
        }
    }

    /** Servers in the form LibreVault reads, with a carried group listed once under its new host. */
    fun vaultLinkServers(): List<org.zalvotix.admin.vpn.VaultLinkServer> {
        val all = vaultLinkServersAll()
        // Moves whose entries were swapped under a confirmed server id and not taken back.
        val carried = settings.serverMoves
            .filter { it.entriesSwapped && it.serverIdOk && it.state != "back" }
        // A move without an aside has left its source host, so that host is not listed.
        val departed = carried.filter { it.asideId.isBlank() }.map { it.aId }.toSet()
        // For example, a carried move from "a" to "b" with a blank asideId drops server "a", and
        // "b" is listed with a's identity.
        val rest = all.filter { it.id !in departed }
        return rest.map { s ->
            var out = s
            // The latest move onto this server, and the paired record of its source server.
            val carry = carried.lastOrNull { it.bId == s.id }
            val done = carry?.let { c -> servers.firstOrNull { it.id == c.aId }?.paired }
            // If the source server is gone or no longer paired, the target is listed unchanged.
            if (carry != null && done != null) {
                val carrier = done.serverId
                // The move's own id, else the id the source server was paired under.
                val name = carry.carriedId.ifBlank { carrier }
                out = if (s.serverId != null) {
                    // A server that already knows its id keeps it.
                    out
                } else out.copy(
                    serverId = name,
                    formerIds = if (carry.carriedId.isNotBlank()) carry.carriedFormer else done.formerIds,
                    keyringKept = done.keyringKept,
                    // A group this portal only watches is read as a backup peer.
                    backup = !done.isMember,
                )
            }
            out
        }
    }

    // Every server with an address, a pairing or a backup link, in the form LibreVault reads.
    private fun vaultLinkServersAll(): List<VaultLinkServer> =
        servers.filter {
            // A server with no host, no pairing and no backup link is left out of LibreVault's
            // list.
            it.host.isNotBlank() || it.privateHost.isNotBlank() || it.paired != null || linkIsBackup(it)
        }.map { server ->
            val paired = server.paired
            val member = paired != null && paired.isMember
            VaultLinkServer(
                server.id,
                server.name,
                server.host.ifBlank { server.privateHost },
                server.sshPort,
                server.sshUser,
                server.hostKeys,
                if (member) "none" else vaultCopy.stateOf(server),
                vaultUrlOf(server),
                if (backupServers.isBackupServer(server)) {
                    // A backup server whose document or vault certificate is missing gets an empty
                    // fingerprint.
                    backupServers.doc(server)?.vaultServer?.certSha256 ?: ""
                } else {
                    ""
                },
                if (member) memberVault.offered(server) else "",
                if (member) memberVault.stateOf(server) else "",
                vaultJoin.emailFor(server),
                if (member) {
                    memberVault.accountOf(server)
                } else {
                    // Building the list also calls learnAccount for every non-member server, so
                    // each call to vaultLinkServers repeats it.
                    vaultJoin.accountFor(server).also { vaultJoin.learnAccount(server) }
                },
                if (member) emptyList() else vaultCopy.linkStandbys(server),
                linkServerId(server),
                paired?.formerIds ?: emptyList(),
                if (paired != null) paired.keyringKept else linkIsBackup(server) && server.keyringKept,
                paired != null && !paired.isMember || linkIsBackup(server),
                if (paired != null) paired.isMember || paired.keyringChecked
                else !linkIsBackup(server) || server.keyringChecked,
                keepsOwnKeyring(server),
                member && memberVault.asked(server),
            )
        }

    // A member keeps its own keyring only while no server here is paired as a non-member.
    internal fun keepsOwnKeyring(s: Server): Boolean {
        val paired = s.paired
        // A single non-member pairing anywhere turns off the own keyring for every member.
        return paired != null && paired.isMember && paired.ownKeyring &&
            servers.none { val other = it.paired; other != null && !other.isMember }
    }

    companion object {
        /** Whether the body is a JSON object with an etag, hostedWith or accent key. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Malformed JSON, an empty body, or a top-level array or primitive all throw and are
            // caught below.
            val obj = Json.parseToJsonElement(body).jsonObject
            "etag" in obj || "hostedWith" in obj || "accent" in obj
        } catch (e: Exception) {
            false
        }
    }

    enum class IntroStage {
        NONE,
        WELCOME,
        PERMISSIONS,
        APPS,
        LOOK,
    }
}
