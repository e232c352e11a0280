package org.zalvotix.admin.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultCaller
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWire

/**
 * LibreVault's transport over its ContentProvider. Every call first checks that the provider belongs to the genuine vault.
 *
 * On the main thread a call is handed to a worker and waited for at most [MAIN_WAIT_MS]; only one such call runs at a time,
 * and a call made while one is busy, or one that is too slow, answers null. Any other thread asks at once.
 */
class AndroidVaultTransport(private val context: Context) : VaultTransport {

    override fun present(): Boolean = genuine(context)

    override fun ask(method: String, request: VaultRequest): VaultReply? =
        if (!onMainThread()) askNow(method, request) else {
            // The flag is process-wide, so at most one main-thread call is in flight; a second one
            // gets null at once instead of queueing.
            if (mainBusy.compareAndSet(false, true)) {
                val future: Future<VaultReply?>? = try {
                    // The worker clears the flag when it really finishes. A call that outlasts
                    // MAIN_WAIT_MS keeps blocking new main-thread calls until then.
                    pool.submit(Callable { try { askNow(method, request) } finally { mainBusy.set(false) } })
                } catch (_: Exception) {
                    // If submit throws, the slot is released here; otherwise it would stay taken
                    // for good.
                    mainBusy.set(false)
                    null
                }
                if (future == null) null else try {
                    // A timeout here leaves the worker running; only the wait ends.
                    future.get(MAIN_WAIT_MS, TimeUnit.MILLISECONDS)
                } catch (_: Exception) {
                    // Too slow or failed: no answer now, the caller asks again later.
                    Log.i("LpNet", "LibreVault: $method not answered on the main thread in time, asked again later")
                    null
                }
            } else null
        }

    /**
     * The provider is checked again on every call, right before contentResolver.call.
     */
    private fun askNow(method: String, request: VaultRequest): VaultReply? = try {
        if (genuine(context)) VaultWire.parseReply(
            context.contentResolver
                .call(Uri.parse("content://${VaultControl.AUTHORITY}"), method, VaultWire.request(request), null)
                ?.getString("json"),
        ) else null
    } catch (_: Exception) { null } // Any failure reads as no reply.

    override fun background(block: () -> Unit) {
        // Anything the block throws is dropped.
        pool.execute { runCatching(block) }
    }

    override fun openUnlock(why: String): Boolean {
        if (!genuine(context)) return false
        return runCatching {
            // NEW_TASK is needed because the context may not be an Activity, and setPackage pins
            // the intent to the vault's package.
            context.startActivity(
                Intent(VaultControl.ACTION_UNLOCK)
                    .setPackage(VaultControl.VAULT_PKG)
                    .putExtra("why", why)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }

    override fun openAllow(token: String): Boolean {
        if (!genuine(context)) return false
        return runCatching {
            context.startActivity(
                Intent(VaultControl.ACTION_ALLOW_APP)
                    .setPackage(VaultControl.VAULT_PKG)
                    .putExtra("token", token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }

    companion object {
        fun onMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        // How long the main thread waits for an answer.
        const val MAIN_WAIT_MS = 400L
        private val mainBusy = AtomicBoolean(false)

        // Daemon threads, so a worker stuck in a call doesn't keep the process alive.
        private val pool = Executors.newFixedThreadPool(3) { Thread(it, "vault-ask").apply { isDaemon = true } }

        /**
         * A blank authority returns false without asking the package manager. The package that
         * owns the resolved provider is what isVault judges.
         */
        fun genuine(context: Context): Boolean = try {
            VaultControl.AUTHORITY.isNotBlank() &&
                context.packageManager.resolveContentProvider(VaultControl.AUTHORITY, 0)?.packageName
                    ?.let { VaultCaller.isVault(it, AndroidFacts(context)) } == true
        } catch (_: Exception) {
            // Any package-manager failure reads as not genuine.
            false
        }
    }
}
