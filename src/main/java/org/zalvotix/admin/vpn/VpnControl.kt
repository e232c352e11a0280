package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * Shared constants for the on-device broker, expressed once.
 *
 * Which app each side is, who signs it, and where the provider lives all come
 * from [Brand], so these are read on each access rather than fixed when the
 * object is built.
 */
object VpnControl {

    /** Wire version. */
    const val VERSION = 1

    /** Bundle keys for the control calls. */
    const val KEY_TOKEN = "token"
    const val KEY_JSON = "json"

    /** Method names. */
    const val M_HELLO = "hello"
    /**
     * These names travel between two separately installed apps, so both ends must agree on each
     * exact string.
     */
    const val M_PREPARE = "prepare"
    const val M_APPLY = "apply"
    const val M_STATUS = "status"

    /** Error tag for a caller that is not allowed. */
    const val E_NOT_ALLOWED = "not-allowed"

    /** Packages on either end. The values come from [Brand]. */
    val VPN_PKG: String get() = Brand.vpnPackage
    val LP_PKG: String get() = Brand.packageId

    /** The provider authority, read from [Brand.data]. */
    val AUTHORITY: String get() = Brand.data.vpnAuthority

    /** The action carrying the candidate allowance. */
    val ACTION_ALLOW: String get() = Brand.data.vpnAllowAction

    /** The app-scoped allow action; empty when there is no VPN package. */
    val ACTION_ALLOW_APP: String get() = if (VPN_PKG.isBlank()) "" else "$VPN_PKG.ALLOW_APP"

    /** Each app's own signing-certificate digest, or empty if none is known. */
    val LP_CERT: String get() = Brand.certSha256.firstOrNull() ?: ""
    /**
     * Only the first listed digest is used. When none is known the value is an empty string, never
     * null.
     */
    val VPN_CERT: String get() = Brand.data.vpnCertSha256.firstOrNull() ?: ""
}
