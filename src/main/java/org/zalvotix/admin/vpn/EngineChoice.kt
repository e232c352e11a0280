package org.zalvotix.admin.vpn

/**
 * Decides whether control goes to an installed app-engine or stays with the
 * embedded engine.
 */
object EngineChoice {
    /** `true` ⇒ [installedAs] is accepted by [ControlCaller.isVpnApp] as the engine
     *  package; `null` ⇒ `false`. [cert] defaults to [VpnControl.VPN_CERT]. */
    fun remote(
        installedAs: String?,
        facts: CallerFacts,
        cert: String = VpnControl.VPN_CERT,
    ): Boolean =
        installedAs != null && ControlCaller.isVpnApp(installedAs, facts, cert)
}
