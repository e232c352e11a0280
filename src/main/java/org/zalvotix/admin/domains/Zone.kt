package org.zalvotix.admin.domains

import java.util.Locale

/** Pure helpers for editing a zone. */
internal object Zone {

    val managedTypes = setOf("SOA", "RRSIG", "NSEC", "NSEC3", "NSEC3PARAM", "DNSKEY", "CDS", "CDNSKEY")

    /** A fully qualified name relative to the zone: the apex is `@`, children
     *  their bare labels. */
    fun rel(fqdn: String, domain: String): String {
        val name = fqdn.trim().trimEnd('.').lowercase()
        val base = domain.trim().trimEnd('.').lowercase()
        return when {
            name == base || name == "@" || name.isEmpty() -> "@"
            name.endsWith(".$base") -> name.removeSuffix(".$base")
            else -> name
        }
    }

    fun fqdn(rel: String, domain: String): String =
        if (rel == "@" || rel.isEmpty()) domain else "$rel.$domain"

    /** Canonical form of a value, so that differently spelled values compare
     *  equal. Host names are lowercased and end in a dot. */
    fun norm(type: String, value: String): String {
        val v = value.trim()
        fun dot(h: String): String = h.trim().lowercase().let { if (it.endsWith(".")) it else "$it." }
        return when (type) {
            "CAA" -> Regex("""^(\d+) (\w+) "?(.*?)"?$""").find(v)
                ?.let { "${it.groupValues[1]} ${it.groupValues[2].lowercase()} \"${it.groupValues[3]}\"" } ?: v
            "MX" -> {
                val p = v.split(Regex("\\s+"))
                if (p.size < 2) v else "${p[0]} ${dot(p[1])}"
            }
            "SRV" -> {
                val p = v.split(Regex("\\s+"))     // priority weight port target
                if (p.size < 4) v else "${p[0]} ${p[1]} ${p[2]} ${dot(p[3])}"
            }
            "A", "AAAA" -> v.lowercase()
            "CNAME", "NS", "PTR" -> dot(v)
            "TXT" -> unquote(v)
            else -> v
        }
    }

    /** The text inside quoted strings; split strings concatenate. Unquoted
     *  text is returned trimmed. */
    fun unquote(v: String): String {
        val s = v.trim()
        if (!s.startsWith("\"")) return s
        return Regex(""""((?:[^"\\]|\\.)*)"""").findAll(s)
            .map { it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\") }
            .toList().takeIf { it.isNotEmpty() }?.joinToString("") ?: s
    }

    /** Quotes text as strings of at most 255 characters each. */
    fun quoteTxt(v: String): String {
        val chunks = v.chunked(255).ifEmpty { listOf("") }
        return chunks.joinToString(" ") {
            "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }
    }

    /** One record set after normalisation of name, type and values. */
    fun rrset(name: String, type: String, ttl: Int, values: List<String>): RRset =
        RRset(
            name = name.lowercase().ifEmpty { "@" },
            type = type.uppercase(),
            ttl = ttl,
            values = values.map { norm(type.uppercase(), it) }.distinct().sorted(),
        )

    fun same(a: RRset?, b: RRset?): Boolean =
        a != null && b != null && a.name == b.name && a.type == b.type && a.values == b.values

    /** Groups flat records into sets and orders them for display. */
    fun group(records: List<Triple<String, String, Pair<Int, String>>>): List<RRset> =
        records.groupBy({ it.first.lowercase().ifEmpty { "@" } to it.second.uppercase() }, { it.third })
            .map { (key, v) -> rrset(key.first, key.second, v.minOf { it.first }, v.map { it.second }) }
            .sortedWith(compareBy({ if (it.name == "@") "" else it.name }, { it.type }))

    /** Plain words for a record type. */
    fun typeWords(t: String): String = when (t) {
        "A" -> "Address (IPv4)"
        "AAAA" -> "Address (IPv6)"
        "MX" -> "Mail server"
        "TXT" -> "Text"
        "CNAME" -> "Alias"
        "NS" -> "Name server"
        "PTR" -> "Reverse"
        "SRV" -> "Service"
        "CAA" -> "Certificate rule"
        else -> t
    }

    // A leading underscore marks a service or policy label, such as _dmarc or _tcp.
    private val label = Regex("""^_?[a-z0-9]([a-z0-9-]*[a-z0-9])?$""")

    fun validName(rel: String): Boolean =
        rel == "@" || rel.split(".").all { it == "*" || label.matches(it) }

    fun validDomain(d: String): Boolean =
        Regex("""^(?=.{1,253}$)([a-z0-9-]{1,63}\.)+[a-z]{2,}$""").matches(d.trim().lowercase())

    /** Per-type checks, returning an operator-readable reason or null. */
    fun checkValue(type: String, v: String): String? {
        val value = norm(type, v)
        return when (type) {
            "A" -> if (!Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(value) ||
                value.split(".").any { it.toInt() > 255 }
            ) "An address looks like 203.0.113.9." else null
            "AAAA" -> if (!value.contains(':') || value.any { it !in "0123456789abcdef:" })
                "That is not an IPv6 address." else null
            "MX" -> if (!Regex("""^\d+ \S+$""").matches(value))
                "A mail server is a number and a name, like 10 mail.example.org." else null
            "SRV" -> if (!Regex("""^\d+ \d+ \d+ \S+$""").matches(value))
                "A service record is priority, weight, port and a name." else null
            "CAA" -> if (!Regex("""^\d+ (issue|issuewild|iodef) ".*"$""").matches(value))
                "A certificate rule looks like 0 issue \"letsencrypt.org\"." else null
            "CNAME", "NS", "PTR" -> if (!validDomain(value.trimEnd('.')))
                "That is not a host name." else null
            "TXT" -> when {
                value.isEmpty() -> "The text is empty."
                value.length > 2000 -> "That text is too long."
                else -> null
            }
            else -> null
        }
    }
}
