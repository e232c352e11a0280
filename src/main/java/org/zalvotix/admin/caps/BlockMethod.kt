package org.zalvotix.admin.caps

/** How this host can block an address, with the title shown for it. */
enum class BlockMethod(val title: String) {
    /**
     * ZALVOTIX never reaches a script, because BlockEngine apply and remove throw for it.
     */
    ZALVOTIX("ZalvoTix list"),
    CROWDSEC("CrowdSec"),
    UFW("Firewall (ufw)"),
    FIREWALLD("Firewall (firewalld)"),
    NFTABLES("Firewall (nftables)"),
    IPTABLES("Firewall (iptables)"),
}
