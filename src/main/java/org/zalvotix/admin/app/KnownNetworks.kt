package org.zalvotix.admin.app

/**
 * The hosting companies the app knows by name, and the words it reads them by.
 *
 * The match works on the company's own words: strip the punctuation, lower the case, pad it
 * with spaces, and look for each of a company's words with spaces to either side, or a word
 * followed by a period, as a domain has.
 */
object KnownNetworks {

    /** One company: its id, its name, and its words. */
    class Net(val id: String, val name: String, val words: List<String>)

    /**
     * Order matters: the first company with a matching word wins, so an earlier entry beats a
     * later one.
     */
    val table = listOf(
        Net("ovh", "OVHcloud", listOf("ovh", "ovhcloud", "ovh sas", "ovh hosting")),
        Net("contabo", "Contabo", listOf("contabo")),
        Net("hetzner-cloud", "Hetzner", listOf("hetzner")),
        Net("digitalocean", "DigitalOcean", listOf("digitalocean", "digital ocean")),
        Net("upcloud", "UpCloud", listOf("upcloud")),
        Net("njalla", "Njalla", listOf("njalla", "1337 services")),
        Net("alphavps", "AlphaVPS", listOf("alphavps", "alpha vps", "da international group", "org digl3 ripe")),
        Net("scaleway", "Scaleway", listOf("scaleway", "online s.a.s")),
        Net("vultr", "Vultr", listOf("vultr", "choopa")),
        Net("linode", "Linode", listOf("linode", "akamai connected")),
        Net("aws", "Amazon Web Services", listOf("amazon")),
        Net("google", "Google Cloud", listOf("google")),
    )

    /** The company with this id, or null. */
    fun byId(id: String) = table.firstOrNull { it.id == id }?.let { HostCompany(it.id, it.name) }

    /**
     * The first of the known companies whose words appear in any of [names], or null.
     * Every name is matched on its own.
     */
    fun match(names: List<String>): HostCompany? {
        // For example, "OVH-Cloud, S.A.S." becomes " ovh cloud s.a.s. ", keeping periods so that a
        // domain like "ovh.net" still matches " ovh.".
        val cand = names.map {
            " ${it.lowercase().replace(Regex("[^a-z0-9.]+"), " ").trim()} "
        }
        // The same names with every space taken out, so that a word written with spaces also
        // matches where it is written as one word.
        val joined = cand.map { it.replace(" ", "") }

        return table.firstOrNull { n ->
            n.words.any { w ->
                val want = " $w "
                // A word with spaces is looked for unpadded, so "ovh sas" also matches "ovh sas."
                // at a name's end.
                cand.any { it.contains(want) || it.contains(" $w.") || w.contains(" ") && it.contains(w) } ||
                // The same test without the spaces, and only for a word that has them.
                w.contains(" ") && joined.any { it.contains(w.replace(" ", "")) }
            }
        }?.let { HostCompany(it.id, it.name) }
    }
}
