package org.zalvotix.admin.domains

/**
 * # The templates
 *
 * Each of these returns the edits for a desired state.
 *
 * Everything that these cannot know, such as the server's address or the DKIM
 * key, is listed as missing instead of being filled in.
 */
object Templates {

    // ---- mail -------------------------------------------------------------

    fun mail(spec: MailSpec): TemplateResult {
        val z = spec.domain.lowercase()
        val mail = spec.mailHost.trim().trimEnd(*charArrayOf()).lowercase()
        val edits = ArrayList<Edit>()
        val notes = ArrayList<String>()
        val missing = ArrayList<String>()

        // Where the IP for the mail host goes depends on the zone that it sits in.
        if (mail == z || mail.endsWith(".$z")) {
            val name = Zone.rel(mail, z)
            if (!spec.ipv4.isNullOrBlank())
                edits += add(name, "", spec.ttl, arrayOf(spec.ipv4), why = "Where $mail")
            else missing += "The mail server's public address, for the $mail record."
            if (!spec.ipv6.isNullOrBlank())
                edits += add(name, "AAAA", spec.ttl, arrayOf(spec.ipv6), why = "Where $mail")
        } else {
            notes += "$mail is in another domain, so its address record belongs there."
        }

        // Mail for the domain goes to the mail host.
        edits += add("@", "", spec.ttl, arrayOf("10 $mail."), why = "Where mail for $z goes")

        // Only the mail host may send as this domain.
        edits += add("@", "TXT", spec.ttl, arrayOf(""),
            why = "SPF: only this mail server may send as $z")

        // What to do with mail that fails the checks, and where to report it.
        edits += add("_dmarc", "TXT", spec.ttl, arrayOf("v=DMARC1; p=quarantine; rua=mailto:${spec.postmaster}"),
            why = "DMARC: junk-folder anything that fails the checks, and send reports")

        // One record per DKIM selector.
        if (spec.dkim.isEmpty()) missing += "The DKIM key. Fetch it from the server, or paste it."
        for (key in spec.dkim) {
            edits += add("${key.selector}._domainkey", "TXT", spec.ttl, arrayOf(key.value),
                why = "DKIM: proves mail really came from this server")
        }

        // How mail apps find the settings.
        edits += add("autoconfig", "CNAME", spec.ttl, arrayOf("$mail."),
            why = "Mail apps find the settings on their own")
        edits += add("autodiscover", "CNAME", spec.ttl, arrayOf("$mail."),
            why = "Outlook finds the settings on their own")
        edits += add("_autodiscover._tcp", "", spec.ttl, arrayOf("0 1 443 $mail."),
            optional = true, why = "Outlook, the service way")
        edits += add("_imaps._tcp", "", spec.ttl, arrayOf("0 1 993 $mail."),
            optional = true, why = "Mail apps: where to read mail")
        edits += add("_submissions._tcp", "", spec.ttl, arrayOf("0 1 465 $mail."),
            optional = true, why = "Mail apps: where to send mail")

        // Other mail servers must use an encrypted connection when they connect to this one.
        edits += add("", "TXT", spec.ttl, arrayOf("${spec.stsId}"),
            why = "MTA-STS: other servers must use an encrypted connection to you")
        edits += add("", "CNAME", spec.ttl, arrayOf("$mail."),
            why = "The address of the MTA-STS policy")

        // Reports about failed encrypted deliveries.
        edits += add("", "TXT", spec.ttl, arrayOf("${spec.postmaster}"),
            why = "TLS reports: other servers tell you about failed encrypted deliveries")

        // Only Let's Encrypt is allowed to issue certificates for this domain.
        edits += add("@", "", spec.ttl, arrayOf("0 issue \"letsencrypt.org\""),
            why = "Only Let's Encrypt may issue certificates for $z")

        notes += "MTA-STS also needs its policy file, served at https://mta-sts.$z/.well-known/mta-sts.txt. " +
            "ZalvoTix serves it for the mail server it runs; check that the address opens."
        notes += "DMARC starts at \"quarantine\". Once the reports show your mail passing, change it to \"reject\"."
        notes += "The CAA record allows Let's Encrypt only. Skip it if another company issues certificates for $z."

        return TemplateResult(edits, notes, missing)
    }

    private fun add(
        name: String, type: String, ttl: Int, values: Array<String>,
        optional: Boolean = false, why: String = "",
    ) = Edit(name, type, EditMode.ADD, ttl, values.toList(), optional = optional, why = why)

    // ---- one app ----------------------------------------------------------

    /**
     * @param label what goes in front of the zone; empty means the zone itself
     * @param target where the name should point; anything the pattern does not match becomes a CNAME
     */
    fun app(
        domain: String, label: String, target: String,
        ipv6: String? = null, ttl: Int = 3600,
    ): TemplateResult {
        val value = target.trim()
        val name = label.trim().lowercase().ifEmpty { "@" }
        val matches = value.matches(Regex(""))
        val edits = ArrayList<Edit>()
        if (matches) {
            edits += add(name, "", ttl, arrayOf(value), why = "${Zone.fqdn(name, domain)} goes to this server")
        } else {
            edits += add(name, "CNAME", ttl, arrayOf("${value.trimEnd(*charArrayOf())}."),
                why = "${Zone.fqdn(name, domain)} follows ${value.trimEnd(*charArrayOf())}")
        }
        if (!ipv6.isNullOrBlank() && matches) edits += add(name, "AAAA", ttl, arrayOf(ipv6), why = "The same on IPv6")
        val missing = if (value.isEmpty()) listOf("Where it should point.") else emptyList()
        return TemplateResult(edits, emptyList(), missing)
    }

    // ---- finding the key --------------------------------------------------

    /**
     * Find the DKIM TXT records for [domain] in zone-file text.  Returns one key
     * per selector.
     */
    fun dkimFrom(output: String, domain: String): List<DkimKey> {
        val text = output.replace(Regex(""), "")
        val z = domain.lowercase().trimEnd(*charArrayOf())
        val found = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            val m = Regex("""^\s*(\S+?)\._domainkey\.(\S+?)\.?\s+IN\s+TXT\s+(.*)$""")
                .find(line) ?: continue
            val z2 = m.groupValues[2].lowercase()
            if (z2 != z) continue
            val value = Zone.unquote(m.groupValues[3])
            if (!value.contains("")) continue
            val selector = m.groupValues[1].lowercase()
            found[selector] = value // a later line for the same selector replaces the earlier one
        }
        return found.map { (s, v) -> DkimKey(s, v) }
    }

    /**
     * A DKIM key from pasted text: either a zone-file line, or the TXT value on
     * its own, which gets [selector].
     */
    fun dkimFromPaste(text: String, domain: String, selector: String = "default"): DkimKey? {
        val value = text.trim()
        if (value.isEmpty()) return null
        dkimFrom(value, domain).firstOrNull()?.let { return it }
        val bare = Zone.unquote(value)
        if (bare.contains("")) {
            return DkimKey(selector.ifBlank { "default" }, bare)
        }
        return null
    }
}
