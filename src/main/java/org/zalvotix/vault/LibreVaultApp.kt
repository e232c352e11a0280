package org.zalvotix.vault

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.SelfUpdateWorker
import org.zalvotix.admin.update.UpdateSpec
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.ui.AllowedAppsFile
import org.zalvotix.vault.ui.AutofillSwitch
import org.zalvotix.vault.ui.MultiZalvoTixLink
import org.zalvotix.vault.ui.VaultModel
import org.zalvotix.vault.ui.VaultPlatform
import org.zalvotix.vault.ui.VaultUpdates

/**
 * Process-wide wiring for the vault. The `VaultModel` singleton is not built in `onCreate`;
 * it is created lazily on first use via [model].
 */
class LibreVaultApp : Application() {

    /** Callbacks the host activity provides to the shared `VaultPlatform`. */
    interface Hands {
        /** Navigates back. */
        fun goBack()
        fun saveText(name: String, text: String, then: (Boolean) -> Unit)
        fun shareText(name: String, text: String, then: (Boolean) -> Unit)
        fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit)
        fun openText(then: (String?) -> Unit)
    }

    companion object {
        /**
         * Set and cleared by the host activity and read from any thread, so writes must be visible
         * without a lock.
         */
        @Volatile
        var hands: Hands? = null

        /**
         * Volatile so that a thread taking the unlocked fast path in model() sees a fully built
         * instance once another thread has set it.
         */
        @Volatile
        var model: VaultModel? = null

        /** The process-wide vault model, built once under a lock on the companion object. */
        fun model(ctx: Context): VaultModel =
            model ?: synchronized(this) { model ?: make(ctx.applicationContext).also { model = it } }

        /**
         * Only called from model() under the lock, so the log sink, update watcher and worker
         * schedule are set up once per process.
         */
        private fun make(app: Context): VaultModel {
            KeyLog.sink = { msg -> Log.i("LvKeyring", msg) }
            val platform = object : VaultPlatform {
                override val osName = "android"
                // App-private data dir.
                override val dataDir: File get() = File(app.filesDir, "librevault")
                override val pinAskAfterRestartByDefault = false
                override val autofill: AutofillSwitch =
                    AndroidAutofillSwitch(app)
                // Decodes image bytes; null when they are not a readable image.
                override fun decodeImage(bytes: ByteArray) = runCatching {
                    // decodeByteArray returns null for data it cannot decode, and runCatching
                    // turns any thrown error into null as well.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
                // Puts the text on the system clipboard, fetching the service fresh each call.
                override fun copy(text: String) {
                    val cb = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("LibreVault", text))
                }
                override fun saveText(name: String, text: String, then: (Boolean) -> Unit) {
                    // With no activity attached, hands is null and the callback gets false at
                    // once, so callers are never left waiting for a result.
                    hands?.saveText(name, text, then) ?: then(false)
                }
                override fun shareText(name: String, text: String, then: (Boolean) -> Unit) {
                    hands?.shareText(name, text, then) ?: then(false)
                }
                override fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) {
                    hands?.saveBytes(name, bytes, then) ?: then(false)
                }
                override fun openText(then: (String?) -> Unit) {
                    // Without hands the callback receives null, the same value as an open that
                    // yields no text.
                    hands?.openText(then) ?: then(null)
                }
                // Without hands this does nothing.
                override fun goBack() { hands?.goBack() }
                override fun wrapForDevice(text: String): String = PinKeystore.wrap(text)
                override fun unwrapForDevice(text: String): String = PinKeystore.unwrap(text)
            }
            // In-app updates: register the update watcher and schedule the background self-update check.
            VaultUpdates.setWatcher(
                UpdateWatcher(
                    UpdateSpec.phone("librevault", "LibreVault", "0.1.78"),
                    AndroidUpdateHost(app, org.zalvotix.vault.R.drawable.ic_stat_update),
                    Dispatchers.IO,
                ),
            )
            SelfUpdateWorker.schedule(
                app, "librevault", "LibreVault", "0.1.78",
                org.zalvotix.vault.R.drawable.ic_stat_update,
            )
            return VaultModel(
                platform,
                // Link to the installed ZalvoTix editions, listed from the allowed-apps file.
                libreAuthLink = MultiZalvoTixLink(AndroidZalvoTixLink(app)) {
                    // The allowed-apps file is read each time this lambda runs, so edits to it
                    // apply without rebuilding the model.
                    AndroidZalvoTixLink.editions(app, AllowedAppsFile(File(platform.dataDir, "allowed-apps.json")).all())
                },
                // A monotonic clock.
                nowSp = { SystemClock.elapsedRealtime() },
                connections = AndroidVpnPlaces(app),
                hasAdmin = true,
            )
        }
    }
}
