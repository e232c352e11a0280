package org.zalvotix

import org.robolectric.RuntimeEnvironment
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.platform.AdminActivity
import org.zalvotix.vault.LibreVaultApp
import org.zalvotix.vault.ui.VaultModel
import stubs.keystore.FakeAndroidKeyStore

/**
 * Each app as a new process starts it: the process-wide controller and vault model outlive a test in
 * Robolectric's sandbox, so a test that starts an app drops the previous test's first.
 */
object Fresh {
    /** The admin controller, built as [AdminActivity] builds it. */
    fun admin(): Controller {
        FakeAndroidKeyStore.install()
        AdminActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(null, null)
        return AdminActivity.controller(RuntimeEnvironment.getApplication())
    }

    /**
     * [admin] for a user past the shell's gates, so the app opens on its screens: the terms agreed, the
     * intro seen, LibreVPN skipped with its phrase and LibreVault opened once (this host has neither app).
     */
    fun adminPastGates(): Controller = admin().apply {
        acceptTerms()
        updateSettings(settings.copy(introDone = true))
        skipLibreVpn(VpnGate.SKIP_PHRASE)
        vaultOpenedOnce = true
    }

    /** The vault model, built as [LibreVaultApp.model] builds it. */
    fun vault(): VaultModel {
        FakeAndroidKeyStore.install()
        LibreVaultApp.model = null
        return LibreVaultApp.model(RuntimeEnvironment.getApplication())
    }
}
