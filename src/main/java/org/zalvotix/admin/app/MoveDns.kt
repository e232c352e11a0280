package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.model.Server

/**
 * Per-domain DNS for the migration wizard: read the zone, write the final records,
 * and set a reverse name.
 */
interface MoveDns {
    /** Whether this domain's zone may be edited. */
    fun canEdit(domain: String): Boolean
    /** The company this domain is hosted at, or null when it isn't linked to one. */
    fun companyOf(domain: String): String?
    /** The company catalog key to filter the move's plan list to, or null for none. */
    fun allowedListCompany(domain: String): String? = null
    /** The domain's current zone, or null when there's nothing resolvable to move. */
    suspend fun records(domain: String): List<RRset>? = null
    /** Apply the computed edits with a history summary; null when applied, else the reason it refused. */
    suspend fun write(domain: String, edits: List<Edit>, summary: String): String?
    /** Set the provider reverse name for [ip]; null when set, else the failure message. */
    suspend fun setReverse(server: Server, ip: String, name: String): String? =
        "The hosting company is not linked, so the reverse name was not set."
    /** Optional readiness probe; does nothing by default. */
    suspend fun ready() {}
}
