package org.zalvotix.admin.platform

import kotlinx.coroutines.CoroutineDispatcher
import org.zalvotix.admin.alphavps.AlphaVpsWindows
import org.zalvotix.admin.alphavps.NoAlphaVpsWindows
import org.zalvotix.admin.domains.DnsNet
import org.zalvotix.admin.domains.NoDns
import org.zalvotix.admin.hetzner.HetznerSignIn
import org.zalvotix.admin.hetzner.NoHetznerSignIn
import org.zalvotix.admin.ovh.NoOvhSignIn
import org.zalvotix.admin.ovh.OvhSignIn
import org.zalvotix.admin.update.UpdateWatcher

// Bundles the platform capabilities the shared code needs. Where a capability
// has a default, the default is a no-op.
class Platform(
    val crypto: Crypto,
    val http: Http,
    val net: Net,
    val secrets: SecretStore,
    val storage: Storage,
    val sshConfig: SshConfigReader,
    val launcher: Launcher,
    val files: Files,
    val legacy: LegacyKeys,
    val io: CoroutineDispatcher,
    val local: Local,
    val notifier: Notifier,
    val now: () -> Long = { 0L },
    val terminals: Terminals = NoTerminals,
    val serverSecrets: ServerSecrets = NoServerSecrets,
    val cache: Cache = MemoryCache(),
    // The locale the UI speaks, as a full ID.
    val locale: String = "en_GB",
    // Pause a number of milliseconds. The default sleeps nothing.
    val sleep: (Long) -> Unit = {},
    val dns: DnsNet = NoDns,
    val webTabs: WebTabs = NoWebTabs,
    val ovhSignIn: OvhSignIn = NoOvhSignIn,
    val hetznerSignIn: HetznerSignIn = NoHetznerSignIn,
    val alphaVpsWindows: AlphaVpsWindows = NoAlphaVpsWindows,
    val device: Device = Device(),
    val ssh: SshAccess? = null,
    val keepAlive: KeepAlive = NoKeepAlive,
    val push: PushControl = NoPush,
    val appLogins: AppLoginControl = NoAppLogins,
    val updates: AppUpdates = NoUpdates,
    val permissions: PermissionsControl = NoPermissions,
    var qr: QrScanner = NoQr,
    var textPicker: TextPicker = NoTextPicker,
    val wakeAt: (Long) -> Unit = {},
    val networks: NetEngine = NoNetEngine,
    val tunnels: Tunnels = NoTunnels,
    val installer: AppInstaller = NoAppInstaller,
    val log: (String) -> Unit = {},
    val ui: CoroutineDispatcher? = null,
    val selfUpdate: UpdateWatcher? = null,
) {
    // Falls back to io when no UI dispatcher was given.
    val uiDispatcher: CoroutineDispatcher get() = ui ?: io

    /** Whether the internet answers right now: a public resolver takes a connection on 443. */
    fun connectedNow(): Boolean =
        runCatching { onlineHosts.any { net.tcpOpen(it, 443, 2_500) } }.getOrDefault(false)

    companion object {
        /** The resolvers asked whether the internet answers: LP_ONLINE_HOSTS (comma-separated), when set. */
        val onlineHosts: List<String> = System.getenv("LP_ONLINE_HOSTS")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() } ?: listOf("1.1.1.1", "9.9.9.9")

        /** Where a wake signal goes in place of the broadcasts: LP_WAKE (host:port), when set. */
        val wakeTo: Pair<String, Int>? = System.getenv("LP_WAKE")?.split(':')?.takeIf { it.size == 2 }?.let { it[0] to it[1].toInt() }
    }
}
