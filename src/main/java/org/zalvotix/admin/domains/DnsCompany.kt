package org.zalvotix.admin.domains

/**
 * NS-based DNS-provider detection. The NS hostname suffix is matched against
 * known brand domains (a suffix ending in "-" may also occur anywhere in the name).
 */
object DnsCompany {
    /** Known registrars/DNS providers — [label, NS-suffixes...]. */
    private val known: List<Pair<String, List<String>>> = listOf(
        "" to listOf("", "", "", ""),
        "deSEC" to listOf("desec.io", "desec.org"),
        "Namecheap" to listOf("registrar-servers.com", "namecheaphosting.com"),
        "Cloudflare" to listOf("cloudflare.com"),
        "Hetzner" to listOf("hetzner.com", "hetzner.de", "your-server.de", "first-ns.de", "second-ns.de", "", ""),
        "Porkbun" to listOf("porkbun.com"),
        "Njalla" to listOf("njalla.no", "njalla.in", "njalla.fo", "njal.la"),
        "IONOS" to listOf("", "", "", ""),
        "Vultr" to listOf("vultr.com"),
        "Linode" to listOf("linode.com"),
        "Infomaniak" to listOf("infomaniak.ch"),
        "Azure" to listOf("azure-dns.com", "azure-dns.net", "azure-dns.org", "azure-dns.info"),
        "DigitalOcean" to listOf("digitalocean.com"),
        "Google" to listOf("googledomains.com", "google.com"),
        "AWS Route 53" to listOf(""),
        "GoDaddy" to listOf("domaincontrol.com"),
        "Gandi" to listOf("gandi.net"),
    )

    fun of(ns: List<String>): String? {
        if (ns.isEmpty()) return null
        val hosts = ns.map { it.lowercase().trim('.') }
        // prefer a company that every NS host belongs to
        for ((company, suffixes) in known) {
            val matchesAll = hosts.all { h ->
                suffixes.any { s ->
                    h.endsWith(s) || (s.endsWith("-") && h.contains(s))
                }
            }
            if (matchesAll) return company
        }
        for ((company, suffixes) in known) {
            val matches = hosts.any { h ->
                suffixes.any { s ->
                    h.endsWith(s) || (s.endsWith("-") && h.contains(s))
                }
            }
            if (matches) return company
        }
        // fallback: registered domain from the first NS
        val labels = hosts.first().split('.')
        return labels.takeLast(2).joinToString(".").takeIf { it.contains('.') }
    }

    /** In-app setup provider id for a company, or null. */
    fun providerId(company: String): String? = when (company) {
        "Njalla" -> "njalla"
        "Hetzner" -> "hetzner-dns"
        "Namecheap" -> "namecheap"
        "OVH" -> ""
        "deSEC" -> "desec"
        "Porkbun" -> "porkbun"
        else -> null
    }
}
