package org.zalvotix.vault

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.vault.ui.VaultApp
import org.zalvotix.vault.ui.VaultModel

/**
 * The Save dialog. Waits for the vault to be unlocked and its servers
 * to load, then saves the pending login. The pending login is cleared
 * on every path out of here.
 */
class SaveLoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pending login older than five minutes is dropped.
        val login = Autofill.pending?.takeIf {
            System.currentTimeMillis() - Autofill.pendingAt < 300_000L
        }
        // A missing or stale login also clears the shared pending slot, so it is not offered
        // again.
        if (login == null) { Autofill.pending = null; finish(); return }

        val model = LibreVaultApp.model(this)
        model.unlockReason = "Unlock to save your new login"
        // Back leaves the dialog once the model has nothing to go back from.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!model.back()) { Autofill.pending = null; finish() }
            }
        })
        Backdrop.kind = RingKind.PORTAL
        setContent {
            VaultApp(model)
            LaunchedEffect(Unit) {
                // There is no timeout here, so the dialog stays up until the vault is unlocked or
                // Back is pressed.
                snapshotFlow { model.keyring != null }.first { it }
                // Wait, at most 15 s, for the servers to finish loading.
                withTimeoutOrNull(15_000) {
                    snapshotFlow {
                        model.servers.isNotEmpty() && model.servers.none { it.loading }
                    }.first { it }
                }
                // This runs whether or not the wait timed out. The login is already held locally,
                // so the slot can be cleared before saving.
                Autofill.pending = null
                // The save runs off the main thread and outlives the activity.
                val ctx = applicationContext
                Thread {
                    // A failed save or a null result shows no toast, but the dialog still closes.
                    val ok = try { model.saveNewLogin(login) } catch (_: Exception) { null }
                    if (ok != null) Autofill.toast(ctx, ok)
                    runOnUiThread { finish() }
                }.apply { isDaemon = true; start() }
            }
        }
    }
}
