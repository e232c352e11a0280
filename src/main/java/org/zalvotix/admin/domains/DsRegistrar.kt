package org.zalvotix.admin.domains

/** Pushes DS records to the registrar of a domain. [name] is the human label. Returns a status line. */
interface DsRegistrar {
    /**
     * Kept apart from name, which is only the human label.
     */
    val id: String
    val name: String
    fun addDs(domain: String, info: DnssecInfo): String
}
