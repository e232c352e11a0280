package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VpnControl

/** The second apps the launcher offers beside itself. Only the stock
 *  brand carries download URLs; on any other brand the list is empty. */
object PartnerApps {

    /**
     * Compared with VaultControl.VAULT_PKG so only the stock vault package gets the computer
     * download link.
     */
    const val STOCK_VAULT_PKG = "org.zalvotix.vault"

    /**
     * Must stay declared before all, which reads it while the object initializes. Declared after
     * it, this would still be null when the list is built.
     */
    val libreVpn = PartnerApp(
        id = "librevpn",
        pkg = VpnControl.VPN_PKG,
        title = "LibreVPN",
        line = "Keeps your private networks on, even while apps update.",
        info =
            "Android lets only one app be the VPN. LibreVPN holds your " +
                "servers' private networks on its own, so updating ${Brand.name} " +
                "never drops them, and the other ZalvoTix apps keep " +
                "reaching your servers. Only the networks go through it, not " +
                "your other traffic. You allow it once, when Android asks. " +
                "Not needed if you only reach your servers over public " +
                "addresses.",
        apkUrl = if (Brand.isStock) "https://apps.example/download/librevpn.apk" else "",
        jsonUrl = if (Brand.isStock) "https://apps.example/download/librevpn.json" else "",
        cert = VpnControl.VPN_CERT,
        badge = "Needed",
        // The private networks matter to admins and to members whose
        // servers keep their apps private.
        audience = Audience.ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS,
        icon = "librevpn.png",
    )

    /**
     * A blank cert blanks both URLs, so the card drops out of recommended and forPerson's default
     * list. The URLs are also blank on any non-stock brand.
     */
    fun libreVaultFor(cert: String) = PartnerApp(
        id = "librevault",
        pkg = VaultControl.VAULT_PKG,
        title = "LibreVault",
        line = "Keeps your passwords safe.",
        info =
            "${Brand.name} needs LibreVault to keep each server's login " +
                "key and disk password. It hands them back only when " +
                "${Brand.name} asks and you have unlocked it.",
        apkUrl =
            if (Brand.isStock && cert.isNotBlank()) "https://apps.example/download/librevault.apk" else "",
        jsonUrl =
            if (Brand.isStock && cert.isNotBlank()) "https://apps.example/download/librevault.json" else "",
        cert = cert,
        badge = "Needed",
        audience = Audience.ADMINS,
        icon = "librevault.png",
        // Only the stock vault has a computer download.
        computerUrl =
            if (VaultControl.VAULT_PKG == STOCK_VAULT_PKG) VAULT_COMPUTER_URL else "",
    )

    /** The LibreVault pinned to this build's vault certificate. */
    val libreVault: PartnerApp = libreVaultFor(VaultControl.VAULT_CERT)

    /** All second apps the brand offers. Empty on a non-stock brand. */
    val all = if (Brand.isStock) listOf(libreVpn, libreVault) else emptyList()

    /** The apps that have an APK to fetch. */
    val recommended get() = all.filter { it.apkUrl.isNotBlank() }

    /** The download page section listing the computer apps. */
    const val VAULT_COMPUTER_URL = "https://apps.example/download/#computer-apps"

    /** The cards a viewer sees out of [list], by each card's audience. */
    fun forPerson(
        who: PartnerViewer,
        list: List<PartnerApp> = recommended,
    ): List<PartnerApp> = list.filter { card ->
        when (card.audience) {
            // The when is an expression, so it must cover every Audience value. A new value will
            // not compile until it gets a branch here.
            Audience.EVERYONE -> true
            Audience.ADMINS -> who.admin
            // A non-admin sees this card only when their servers keep apps private.
            Audience.ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS ->
                who.admin || who.serversKeepAppsPrivate
        }
    }
}
