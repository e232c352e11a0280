package org.zalvotix.vault

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager
import org.zalvotix.vault.ui.AutofillPrompt
import org.zalvotix.vault.ui.AutofillSwitch

/**
 * The Android side of [AutofillSwitch]: the system autofill service setting
 * and the third-party autofill state of installed browsers.
 */
class AndroidAutofillSwitch(private val ctx: Context) : AutofillSwitch {

    // The known browser that is installed, as (package, name).
    private val browser: Pair<String, String>? get() = AutofillPrompt.browser { pkg ->
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false }
    }
    /**
     * browser is a getter, so every read probes installed packages again. Two reads can differ if
     * apps change in between.
     */
    override val browserName: String? get() = browser?.second

    /** Reads the browser's third-party autofill state from its content provider. */
    private fun stateOf(pkg: String): AutofillPrompt.ThirdParty {
        // A missing provider or a refused query yields a null cursor rather than an exception.
        val json = try {
            ctx.contentResolver.query(Uri.parse(AutofillPrompt.stateUri(pkg)),
                arrayOf("autofill_third_party_state"), null, null, null)
        } catch (_: Exception) { null }
        // use closes the cursor once readState returns, and it also accepts null. The wrapper must
        // not be read after that.
        return json.use { c -> AutofillPrompt.readState(c?.let { c ->
            object : AutofillPrompt.StateCursor {
                override fun columnIndex(name: String) = c.getColumnIndex(name)
                override fun moveToFirst() = c.moveToFirst()
                override fun getInt(index: Int) = c.getInt(index)
            }
        }) }
    }

    /**
     * Each installed browser costs one package probe and one provider query.
     */
    override fun browsers(): List<AutofillPrompt.Installed> = AutofillPrompt.BROWSERS
        .filter { (pkg, _) -> try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false } }
        .map { (pkg, label) -> AutofillPrompt.Installed(pkg, label, stateOf(pkg)) }

    /**
     * The browser's own settings page, in a new task; failing that, the
     * browser itself.
     */
    override fun openBrowser() {
        val pkg = browser?.first ?: return
        // setPackage keeps the intent to that browser. NEW_TASK is needed because ctx need not be
        // an activity.
        val intent = Intent("android.intent.action.APPLICATION_PREFERENCES").setPackage(pkg)
            .addCategory("android.intent.category.DEFAULT")
            .addCategory("android.intent.category.APP_BROWSER")
            .addCategory("android.intent.category.PREFERENCE")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
            // On success, return skips the launcher fallback.
            return
        } catch (_: Exception) {
            // Not every browser handles this; fall back to launching it.
        }
        try {
            // A browser with no launch intent yields null, and nothing is started.
            ctx.packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ?.let { ctx.startActivity(it) }
        } catch (_: Exception) { /* nothing to open */ }
    }

    /**
     * Null where the system offers no autofill manager; supported and isOn then read false.
     */
    private val manager: AutofillManager? get() = ctx.getSystemService(AutofillManager::class.java)

    override val supported: Boolean get() = manager?.isAutofillSupported == true
    /**
     * True only while this app's own service is the selected autofill service.
     */
    override fun isOn(): Boolean = manager?.hasEnabledAutofillServices() == true

    override fun open() {
        // Ask the system to make this app's service the autofill service; it
        // shows its own dialog.
        val i = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
            Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(i) } catch (_: Exception) {
            // Some systems will not route it; fall back to the general settings page.
            try { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Exception) { /* nothing to open */ }
        }
    }
}
