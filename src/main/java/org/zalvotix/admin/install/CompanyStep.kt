package org.zalvotix.admin.install

import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand

/**
 * STEP: connect the hosting company account on a fresh install.
 *
 * It delegates to the hub that the chosen provider maps to. Disclosure: the price comes from the
 * user's own account with the company, and the key stays in LibreVault.
 */
object CompanyStep : Step() {
    override val id = "company"
    override val title = "Hosting account"

    /**
     * Shown only on a fresh install path, as decided by getFresh.
     */
    override fun applies(x: StepCtx): Boolean = x.path.fresh

    /**
     * The hub is looked up again on every call, so a change of provider in the installer shows up
     * in look, explain and verify.
     */
    private fun hub(x: StepCtx) = x.c.host(x.c.installer.provider)

    override fun look(x: StepCtx): StepStatus = if (hub(x).connected) {
        StepStatus.Done("${hub(x).provider.name} is connected")
    } else StepStatus.ToDo

    override fun explain(x: StepCtx): Explain = Explain(
        question = "Connect ${hub(x).provider.name}",
        body = "The price and the order come from your ${hub(x).provider.name} account.",
        info = "${Brand.name} asks ${hub(x).provider.name} for a key with limited " +
            "rights. The key is kept by LibreVault, never in the server list.",
    )

    override suspend fun act(
        x: StepCtx,
        choice: StepChoice,
        progress: (String) -> Unit,
    ): ActResult {
        // The key is kept by LibreVault, so nothing is opened while secrets are unavailable. The
        // user is told what LibreVault needs instead.
        if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
        val h = hub(x)
        // OVH opens its full connection screen; others open through the provider list.
        if (h.id == "ovh") {
            x.c.screen = Screen.ConnectOvh
        } else {
            x.c.providers.open(h.id)
        }
        // Ok only means a connection screen was opened. Whether the account is connected is
        // checked by verify.
        return ActResult.Ok("Opened the ${h.provider.name} connection.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        val ok = hub(x).connected
        return Verified(ok, if (ok) "${hub(x).provider.name} is connected." else "${hub(x).provider.name} is not connected yet.")
    }
}
