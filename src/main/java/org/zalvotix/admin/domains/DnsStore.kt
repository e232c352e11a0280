package org.zalvotix.admin.domains

/**
 * The persistence seam for a domain's own record sets, their change log and their
 * backups.
 */
interface DnsStore {
    fun own(domain: String): List<RRset>
    fun setOwn(domain: String, list: List<RRset>)
    fun log(domain: String): List<ChangeLog>
    /**
     * Unlike the other writes here, this one may throw DnsException.
     */
    @Throws(DnsException::class)
    fun setLog(domain: String, list: List<ChangeLog>)
    fun backups(domain: String): List<ZoneBackup>
    fun saveBackup(b: ZoneBackup)
}
