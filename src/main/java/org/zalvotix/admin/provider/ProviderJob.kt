package org.zalvotix.admin.provider

/** Something a company can do for you, as the wizard plans it. */
enum class ProviderJob(val title: String, val blurb: String) {
    /**
     * Only SERVERS lets a preview provider count as handled; see ProviderInfo.builtFor.
     */
    SERVERS("Servers", "Rent the machine ZalvoTix runs on"),
    DNS("DNS", "Answers \"where is my domain?\" for the whole internet"),
    DOMAINS("Domains", "Registers and renews your domain names"),
    STORAGE("Storage", "A place for backups at a different company"),
    VPN("VPN", "Hides your traffic from your internet provider"),
}
