package org.zalvotix.admin.domains

/**
 * A DNS host: lists the domains its API can see, reads their zones and writes changes back.
 * Optional behaviour has defaults here; a host overrides only what it offers.
 */
interface DnsHost {
    val id: String

    /** Display name of the host, used in user-facing messages. */
    val name: String

    /** Whether this host's API can hold records of [type]. */
    fun supports(type: String): Boolean
    /** Domains this host's API can see. */
    fun domains(): List<HostDomain>
    /** The current zone for [domain] as this host serves it. */
    fun read(domain: String): HostZone
    /**
     * Declared to throw DnsException; callers must handle it rather than assume the changes were
     * applied.
     */
    @Throws(DnsException::class)
    fun write(domain: String, changes: List<Change>)
    /** Keys of record sets that may not be edited; by default those of the zone's read-only sets. */
    fun protectedKeys(zone: HostZone): Set<String> = zone.readOnly.map { it.key }.toSet()
    /** Starts DNS for [domain]; by default unavailable, since the host only serves domains it registered. */
    fun createZone(domain: String): ZoneMake = ZoneMake.Unavailable(
        "$name cannot start DNS for a domain it did not register. Add the domain on $name's website, then come back.",
        null)
    /**
     * Empty by default, for hosts that report no nameservers of their own.
     */
    fun nameservers(domain: String): List<String> = emptyList()
    /** Conflicts between pending [changes] and [zone] (empty when none). */
    fun conflicts(zone: HostZone, changes: List<Change>): List<String> = emptyList()
}
