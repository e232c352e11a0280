package org.zalvotix.admin.brand

// Per-brand identity and configuration values, built from a key/value map by [fromMap].
data class BrandData(
    // identity
    val name: String,
    val shortName: String,
    val vendor: String,

    // brand id, used as the scope prefix for non-stock brands
    val id: String,

    // identifiers
    val packageId: String,
    val previewSuffix: String,
    val demoSuffix: String,
    val appNamePreview: String,
    val appNameDemo: String,

    // deep-link scheme, without the "://"
    val scheme: String,
    val actionPrefix: String,

    // trust
    val certSha256: Set<String>,
    // partner apps
    val partners: List<BrandPartner>,
    // the VPN app (its control authority is vpnPackage + ".control");
    // blank on a brand with no VPN app
    val vpnPackage: String,
    val vpnCertSha256: Set<String>,

    // links and updates
    val website: String,
    val supportUrl: String,
    val sourceUrl: String,
    val updateUrl: String,    // blank = updates off
    val updateHost: String,

    // desktop identity — Linux packaging and install paths
    val linuxPackage: String,
    val installDir: String,
    val cliName: String,
    val windowClass: String,
    val appDir: String,
    val oldAppDir: String,
    val libsecretApp: String,

    val replaces: List<String>,
    val helperName: String,
    val socketPath: String,
    val socketEnv: String,
    val polkitAction: String,

    // windows
    val winAppDir: String,
    val winInstallDir: String,
    val winStartMenu: String,
    val winUninstallKey: String,
    val winInstallerName: String,
    val winPipe: String,

    // optional; blank/empty unless the brand sets them
    val vaultCertSha256: Set<String> = emptySet(),
    val vaultPackage: String = "",
    val webview: Boolean = true,
) {
    // Accepted protocol roots: the brand's own scheme plus the shared zalvotix://.
    val linkStart: String get() = "$scheme://"
    val acceptedLinkStarts: List<String> get() = listOf(linkStart, "zalvotix://").distinct()

    val updatesOn: Boolean get() = updateUrl.isNotBlank()

    // the partner packages plus the VPN app's package, if there is one
    val partnerPackages: Set<String> get() = partners.map { it.pkg }.toSet() + listOfNotNull(vpnPackage.ifBlank { null })

    /** The VPN app's control authority (brand `vpnPackage` + ".control"). */
    val vpnAuthority: String get() = "$vpnPackage.control"
    /** The VPN app's allow action (brand `vpnPackage` + ".ALLOW"). */
    val vpnAllowAction: String get() = "$vpnPackage.ALLOW"
    /** True when this brand has a VPN app, i.e. `vpnPackage` isn't blank. */
    val hasVpnApp: Boolean get() = vpnPackage.isNotBlank()

    val isStock: Boolean get() = packageId == STOCK_PACKAGE
    /** A scoped name: stock keeps the bare name ("cloud"), other brands
     *  prefix it with the brand id ("portal_cloud"). */
    fun scope(local: String): String =
        if (isStock) local else "${id}_$local"
    /** A brand action: `actionPrefix` + "." + name. */
    fun action(name: String): String = "$actionPrefix.$name"
    /** A brand app action: `packageId` + "." + name. */
    fun appAction(name: String): String = "$packageId.$name"
    /** The Networks app's action: the fixed stock "org.zalvotix.networks.APP"
     *  vs one derived from `packageId` on other brands. */
    fun networksAppAction(): String =
        if (isStock) "org.zalvotix.networks.APP" else "$packageId.networks.APP"
    /** The remainder of a link after any accepted root (case-insensitive), or
     *  null if it starts with none of them. */
    fun linkRest(raw: String): String? =
        acceptedLinkStarts.firstOrNull { raw.startsWith(it, true) }?.let { raw.substring(it.length) }

    companion object {
        // The stock build's package id.
        const val STOCK_PACKAGE: String = "org.zalvotix.app"

        /** The shared link root accepted by every brand. */
        const val SERVER_LINK_START: String = "zalvotix://"

        fun fromMap(m: Map<String, String>): BrandData {
            fun b(k: String) = m[k] ?: error("brand value '$k' is missing")
            fun certs(key: String) = b(key).split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
            // A record that doesn't split into its fields is passed over.
            val partners = b("partners").split(',').filter { it.isNotBlank() }.mapNotNull {
                val p = it.split(*charArrayOf())
                if (p.size < 3) null
                else BrandPartner(p[0], p[1], p[2], p.getOrElse(3) { "" }.split(*charArrayOf()).filter(String::isNotBlank).toSet())
            }
            return BrandData(
                name = b("name"), shortName = b("shortName"), vendor = b("vendor"),
                id = b(""), packageId = b("packageId"),
                previewSuffix = b("previewSuffix"), demoSuffix = b("demoSuffix"),
                appNamePreview = b("appNamePreview"), appNameDemo = b("appNameDemo"),
                scheme = b("scheme"), actionPrefix = b("actionPrefix"),
                certSha256 = certs("certSha256"),
                partners = partners,
                vpnPackage = b("vpnPackage"),
                vpnCertSha256 = certs("vpnCertSha256"),
                website = b("website"), supportUrl = b("supportUrl"), sourceUrl = b("sourceUrl"),
                updateUrl = b("updateUrl"), updateHost = b("updateHost"),
                linuxPackage = b("linuxPackage"), installDir = b("installDir"), cliName = b(""),
                windowClass = b("windowClass"), appDir = b("appDir"), oldAppDir = b("oldAppDir"),
                libsecretApp = b("libsecretApp"),
                replaces = b("replaces").split(',', ' ').filter { it.isNotBlank() },
                helperName = b("helperName"), socketPath = b("socketPath"),
                socketEnv = b("socketEnv"), polkitAction = b("polkitAction"),
                winAppDir = b("winAppDir"), winInstallDir = b("winInstallDir"),
                winStartMenu = b("winStartMenu"), winUninstallKey = b("winUninstallKey"),
                winInstallerName = b("winInstallerName"), winPipe = b("winPipe"),
                vaultCertSha256 = m["vaultCertSha256"]?.split(*charArrayOf())?.filter { it.isNotBlank() }?.toSet() ?: emptySet(),
                vaultPackage = m["vaultPackage"] ?: "",
                webview = m[""] != "off",
            )
        }
    }
}
