package org.zalvotix.vault.core

/**
 * How to reach one second copy: address, port, the SHA-256 of its certificate,
 * and its backup name. Without a well-formed certificate hash the endpoint is
 * not valid.
 */
data class CopyEndpoint(
    val address: String,
    val port: Int,
    val certSha256: String,
    val backupName: String = "LibreBackup",
    /** Which record this endpoint belongs to. */
    val id: String = "",
    /** The application this endpoint is for. */
    val app: String = "librevault",
) {
    /** The `https://host:port` base URL, with IPv6 literals bracketed. */
    val base: String
        get() {
            val host = if (':' in address && !address.startsWith("[")) "[$address]" else address
            return "https://$host:$port"
        }

    /** Everything that makes one endpoint differ from another, fixed order. */
    internal fun sortKey(): String = "$address:$port:$certSha256:$backupName:$id:$app"

    val valid: Boolean
        get() {
            if (address.isBlank()) return false
            if (port !in 1..65535) return false
            // Colon-separated and uppercase forms are accepted. SHA-256 is 32 bytes, which is 64
            // hex digits.
            val clean = certSha256.replace(":", "").lowercase()
            return clean.matches(Regex("[0-9a-f]{64}"))
        }

    companion object {
        fun of(
            address: String?,
            port: Int,
            certSha256: String?,
            backupName: String,
            id: String = "",
            app: String = "librevault",
        ): CopyEndpoint? {
            // Input is normalised before the check. A null address becomes empty, which fails, and
            // a blank app falls back to "librevault".
            val ep = CopyEndpoint(
                address = address?.trim().orEmpty(),
                port = port,
                certSha256 = certSha256?.replace(":", "")?.trim()?.lowercase().orEmpty(),
                backupName = backupName,
                id = id,
                app = app.ifBlank { "librevault" },
            )
            // Returns null rather than an endpoint that fails valid.
            return if (ep.valid) ep else null
        }

        /**
         * The application a credential belongs to: the vault's own address
         * means "librevault", any other means "vaultwarden".
         */
        fun appOf(email: String): String =
            if (email.equals("vault@librevault.invalid", ignoreCase = true)) "librevault" else "vaultwarden"
    }
}
