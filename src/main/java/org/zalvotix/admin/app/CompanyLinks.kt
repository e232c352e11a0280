/*
 * Maps a company id to its control-panel address and answers two yes-or-no questions about it:
 * whether it can be linked and whether it offers console access. Each answer comes from an exact,
 * case-sensitive match against a fixed table or set.
 */
package org.zalvotix.admin.app

object CompanyLinks {
    /**
     * An id missing from this map has no panel, so panel returns null for it.
     */
    private val panels = mapOf(
        "ovh" to "https://manager.eu.ovhcloud.com/",
        "contabo" to "https://my.contabo.com/",
        "hetzner-cloud" to "https://console.hetzner.cloud/",
        "upcloud" to "https://hub.upcloud.com/",
        "njalla" to "https://njal.la/servers/",
        "alphavps" to "https://alphavps.com/clients/clientarea.php",
        "digitalocean" to "https://cloud.digitalocean.com/",
        "scaleway" to "https://console.scaleway.com/",
        "vultr" to "https://my.vultr.com/",
        "linode" to "https://cloud.linode.com/",
        "aws" to "https://console.aws.amazon.com/",
        "google" to "https://console.cloud.google.com/",
    )

    /**
     * Every id here also has an entry in panels.
     */
    private val linkable = setOf("ovh", "contabo", "hetzner-cloud", "upcloud", "njalla")

    fun panel(id: String): String? = panels[id]

    /** Whether the company is in the linkable set; not every company with a panel is. */
    fun canLink(id: String): Boolean = id in linkable

    /** Whether the company offers console access. */
    fun hasConsole(id: String): Boolean = id in setOf(
        "ovh", "contabo", "hetzner-cloud", "upcloud", "digitalocean", "vultr", "linode", "scaleway",
    )
}
