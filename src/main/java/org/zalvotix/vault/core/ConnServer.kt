package org.zalvotix.vault.core

/** A known server: id, name, last known addresses, credentials and
 * copy endpoints.
 *
 * Bare entries are such whose host part is still unplaced; they
 * carry only the id part. */
data class ConnServer(
    val id: String,
    val name: String,
    val addresses: List<String>,
    val email: String = "vault@librevault.invalid",
    val password: String? = null,
    /** The next password, written before each change move. */
    val next: String? = null,
    /** Exception for the wave: the server is taken out of the
     * mass change. */
    val separate: Boolean = false,
    val at: Long = 0,
    /** The copy endpoints of this server. */
    val copies: List<CopyEndpoint> = emptyList(),
    val linkId: String? = null,
    /** Certificate of the server. */
    val cert: String = "",
    /** Sync ID; entries sharing one are deduplicated by supersededIn. */
    val sid: String? = null,
    /** Host part not yet placed: see class comment. */
    val bare: Boolean = false,
) {
    /** The host part is not yet there. */
    val unplaced get() = bare && addresses.isEmpty()

    /**
     * This is the first copy endpoint, or null when the server has none.
     */
    val vaultCopy get() = copies.firstOrNull()

    /** The host of the first address, lowercased and without "www.", or empty. */
    val canonicalHost: String
        get() = addresses.firstOrNull()?.trim()?.let { a ->
            runCatching { java.net.URI(if ("://" in a) a else "https://$a").host }.getOrNull()
        }?.lowercase()?.removePrefix("www.").orEmpty()

    /** The copies whose app matches this account's email. */
    fun standbysForAccount() = copies.filter { it.app == CopyEndpoint.appOf(email) }

    /**
     * This uses the first address, or an empty string when there is none. Only copies whose app
     * matches this account's email are passed on.
     */
    fun config() = ServerConfig(
        id, name, addresses.firstOrNull().orEmpty(), email, standbysForAccount(), cert,
    )

    /** Key over the content fields, leaving out id, timestamp, sync ID
     * and the bare flag; used as a tie-breaker. */
    internal fun sortKey() = listOf(
        name, email, addresses.joinToString(","), password,
        next, separate, copies.joinToString(";") { it.sortKey() },
        linkId, cert,
    ).joinToString("\u0001")

    // A secret must never end up in a log line.
    override fun toString() = "ConnServer($id, $name)"
}
