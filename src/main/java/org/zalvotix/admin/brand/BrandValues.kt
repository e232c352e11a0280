/*
 * Holds the compiled-in brand settings as one flat map of string keys to string values, which is
 * passed to BrandData.fromMap when the object is first used. Brand's data field points to the
 * result, so every Brand getter reads from this map. List values are packed into single strings:
 * partners holds comma-separated entries, each made of four pipe-separated fields in the same
 * order as BrandPartner's id, pkg, title and certs. The webview value is text rather than a
 * Boolean. Besides the map, the object exposes string constants for resource overrides.
 */
package org.zalvotix.admin.brand

/**
 * The brand values compiled into this build.
 */
public object BrandValues {

    /** This build's brand data. */
    public val data: BrandData = BrandData.fromMap(
        mapOf(
            "" to "",
            "actionPrefix" to "org.zalvotix.action",
            "appDir" to "zalvotix-desktop",
            "appNameDemo" to "ZalvoTix Demo",
            "appNamePreview" to "ZalvoTix (preview)",
            "certSha256" to "d80274569ccca8b598d58c3df56f278f12fef9e85da0f49fa4238130554ac1df",
            "cliName" to "zalvotix-app",
            "demoSuffix" to ".demo",
            "docsUrl" to "https://git.vendor.example/vendor/app/src/branch/main/docs/design/networks.md",
            "edition" to "",
            "helperName" to "zalvotix-networks",
            "hide" to "",
            "iconApp" to "",
            "iconInstaller" to "",
            "iconNotification" to "",
            "iconTray" to "",
            "id" to "zalvotix",
            "installDir" to "/opt/zalvotix-desktop",
            "libreApps" to "",
            "libsecretApp" to "libreadmin",
            "linuxPackage" to "zalvotix-desktop",
            "maintainerEmail" to "noreply@vendor.example",
            "name" to "ZalvoTix",
            "oldAppDir" to "libreadmin",
            "order" to "",
            "packageId" to "org.zalvotix.app",
            "partners" to "libresync|org.zalvotix.libresync|LibreSync|13430f815529402d629ea7a36fc22310bf041ddb417d481271e7dff68419e0d6,libremoney|org.zalvotix.libremoney|LibreMoney|c37b02c4b53069297a943b41d736023362516d35ebc38d3122369bea88118d07",
            "polkitAction" to "org.zalvotix.desktop.networks.manage",
            "previewSuffix" to ".preview",
            "replaces" to "libreadmin",
            "scheme" to "zalvotix",
            "shortName" to "ZalvoTix",
            "socketEnv" to "ZALVOTIX_NETWORKS_SOCKET",
            "socketPath" to "/run/zalvotix-networks/lpnet.sock",
            "sourceUrl" to "https://git.vendor.example/vendor/app",
            "supportUrl" to "",
            "updateHost" to "git.vendor.example",
            "updateUrl" to "https://git.vendor.example/api/v1/repos/vendor/app/releases?limit=5",
            "vaultCertSha256" to "e9896eb581952265913bbc7e7f0473645da914267f61c74577a6529b1cfd4df1",
            "vaultPackage" to "org.zalvotix.vault",
            "vendor" to "ZalvoTix",
            "vpnCertSha256" to "83f689768e75c4eaa2b131497f3e59d0e144ad9221f53cc1af1a8e3b9cab947d",
            "vpnPackage" to "org.zalvotix.vpn",
            "website" to "https://vendor.example",
            "webview" to "on",
            "winAppDir" to "ZalvoTix",
            "winInstallDir" to "ZalvoTix",
            "winInstallerName" to "ZalvoTix",
            "winPipe" to "zalvotix-networks",
            "winStartMenu" to "ZalvoTix",
            "winUninstallKey" to "ZalvoTix",
            "windowClass" to "org-zalvotix-admin-desktop-MainKt",
        )
    )

    // Brand resource overrides; an empty value means none.
    public const val skin: String = ""
    /**
     * Theme override, left empty in this build, so no theme override applies.
     */
    public const val theme: String = ""
    /**
     * Defaults override, also empty here, so no alternative defaults are selected.
     */
    public const val defaults: String = ""
    /**
     * Holds the same empty value as the map's order key, but it is a separate constant, so editing
     * one does not change the other.
     */
    public const val order: String = ""
    /**
     * Like order, this is separate from the map's hide key, and both are empty in this build.
     */
    public const val hide: String = ""
}
