/*
 * Builds the Android Platform by filling each role with an Android implementation or a
 * caller-supplied override. create resolves the application context and creates the "lp1" data
 * directory. Server storage, SSH files and the unlock known_hosts live in that directory, while
 * the cache sits under the cache directory. serverSecrets falls back to a LibreVault-backed store
 * when none is passed. dataDir returns the same directory create uses, so other code can find
 * these files.
 */
package org.zalvotix.admin.platform

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.update.UpdateWatcher

/** Wires the Android implementations of each role into a [Platform]. */
object AndroidPlatform {
    /**
     * Each optional parameter replaces only its own role. The secrets store is also handed to
     * SshjSsh, so overriding it changes what SSH reads too.
     */
    fun create(
        context: Context,
        notificationIcon: Int,
        secrets: SecretStore = AndroidSecretStore(context.applicationContext),
        push: PushControl = NoPush,
        wakeAt: (Long) -> Unit = {},
        appLogins: AppLoginControl = NoAppLogins,
        updates: AppUpdates = NoUpdates,
        permissions: PermissionsControl = NoPermissions,
        installer: AppInstaller = NoAppInstaller,
        serverSecrets: ServerSecrets? = null,
        selfUpdate: UpdateWatcher? = null,
    ): Platform {
        // Long-lived roles get the application context rather than the caller's context.
        val appContext = context.applicationContext!!
        // mkdirs runs on every call, and its result is ignored. When the directory already exists
        // it just returns false, so repeated calls are harmless.
        val dir = dataDir(appContext).apply { mkdirs() }
        val remoteNet = DirectNetwork(appContext) // One instance, shared by the network role and SSH's socket factory.
        val storage = FileStorage(File(dir, "servers.json"))
        // The auto-unlock's known_hosts lives in the app's data dir.
        val knownHosts = File(dir, "known_hosts_unlock").path
        // Log routing goes by message prefix: "check x" goes to LpCheck, "task x" or "restart x"
        // to LpTask, and anything else to LpNet. A blank default locale becomes "en_GB".
        return Platform(
            crypto = JvmCrypto, http = AndroidHttp(), net = AndroidNet(remoteNet), secrets = secrets, storage = storage,
            sshConfig = NoSshConfig, launcher = AndroidLauncher(appContext, knownHosts), files = AndroidFiles(appContext),
            legacy = NoLegacyKeys, io = Dispatchers.IO, ui = Dispatchers.Main.immediate,
            local = AndroidLocal(dir, AndroidPlatform::class.java), notifier = AndroidNotifier(appContext, notificationIcon),
            now = System::currentTimeMillis,
            cache = FileCache(File(appContext.cacheDir, "lp1")),
            locale = Locale.getDefault().toString().ifBlank { "en_GB" },
            sleep = { Thread.sleep(it) },
            dns = AndroidDnsNet(appContext),
            device = device(),
            ssh = SshjSsh(dir, secrets, JvmCrypto, socketFactory = remoteNet::socketFactory), keepAlive = AndroidKeepAlive(appContext, notificationIcon), webTabs = AndroidWebTabs(appContext), ovhSignIn = AndroidOvhSignIn(appContext),
            hetznerSignIn = AndroidHetznerSignIn(appContext), alphaVpsWindows = AndroidAlphaVpsWindows(appContext),
            push = push, appLogins = appLogins, updates = updates, permissions = permissions,
            // Log lines are tagged by their prefix.
            wakeAt = wakeAt, networks = RemoteNetEngine(appContext), installer = installer, log = { msg -> Log.i(if (msg.startsWith("check ")) "LpCheck" else if (msg.startsWith("restart ") || msg.startsWith("task ")) "LpTask" else "LpNet", msg) },
            selfUpdate = selfUpdate,
            serverSecrets = serverSecrets ?: LibreVaultSecrets(
                AndroidVaultTransport(appContext),
                { System.currentTimeMillis() },
            ).apply {
                // The vault store uses this test to tell when a call is on the main thread.
                onUiThread = AndroidVaultTransport.Companion::onMainThread
                // Strict UI checks only on debuggable builds.
                strictUi = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            },
        )
    }

    /** This phone, as the platform describes it. */
    fun device(): Device = Device("android", true, false, false, false, Build.MODEL ?: "")

    /**
     * Under filesDir, so this data is not cleared along with the cache.
     */
    fun dataDir(context: Context): File = File(context.filesDir, "lp1")
}
