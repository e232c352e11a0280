package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand

/**
 * The words telling what another app will be able to do once it is allowed.
 */
object AllowAppText {
    /**
     * Brand.name is read once, when this object is first used.
     */
    val VAULT =
        "It will be able to ask LibreVault for your servers' passwords and keys, the same " +
            "as the ${Brand.name} app. You can remove it in LibreVault's Settings."

    val VPN =
        "It will be able to set up and switch your private networks in LibreVPN, the same " +
            "as the ${Brand.name} app. You can remove it in LibreVPN's Settings."
}
