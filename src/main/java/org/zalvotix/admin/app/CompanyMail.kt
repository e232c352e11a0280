/*
 * Looks up a company's mail policy fact by id in a fixed table of two entries.
 */
package org.zalvotix.admin.app

object CompanyMail {
    val table: Map<String, CompanyMailFact> = mapOf(
        "hetzner-cloud" to CompanyMailFact(MailPolicy.ON_REQUEST, "2026-11-14", "https://docs.hetzner.com/cloud/servers/faq/"),
        "digitalocean" to CompanyMailFact(MailPolicy.BLOCKED, "2026-11-14", "https://docs.digitalocean.com/support/why-is-smtp-blocked/"),
    )

    /**
     * A null id and an id missing from table both give null.
     */
    fun of(companyId: String?): CompanyMailFact? = if (companyId != null) table[companyId] else null
}
