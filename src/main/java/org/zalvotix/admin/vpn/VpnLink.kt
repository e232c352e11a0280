package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * The setup link's `vpn` verbs: the link shape, and the rule that decides whether a caller may use them.
 */
object VpnLink {
    /** Verb-link schema version. */
    const val VERSION = 1

    const val M_ADD = "add"
    const val M_REMOVE = "remove"
    const val M_SERVERS = "servers"
    const val M_WHERE = "where"
    const val KEY_JSON = "json"

    /** Where to get the app when the link arrives before it's here. */
    const val INSTALL_URL = "https://downloads.example/download/"

    /** The link that carries a backup to add. */
    val ADD_BACKUP_URI get() = "${Brand.linkStart}add-backup"

    /** The app action that carries a verb link. */
    val AUTHORITY get() = Brand.appAction("")

    /**
     * Whether the caller may use these verbs: [ControlCaller]'s check against the VPN app's package and cert.
     */
    fun allowCaller(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        ControlCaller.allow(callingPackage, uid, facts, VpnControl.VPN_PKG, VpnControl.VPN_CERT)

    /**
     * Is this really ZalvoTix? The package must be ZalvoTix's and one of its certs must match [cert],
     * case-insensitively; a blank cert never matches.
     */
    fun isZalvoTix(installedAs: String?, facts: CallerFacts, cert: String = VpnControl.LP_CERT): Boolean =
        cert.isNotBlank() && installedAs == VpnControl.LP_PKG &&
            facts.certsOf(VpnControl.LP_PKG).any { it.lowercase() == cert.lowercase() }

}
