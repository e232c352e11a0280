package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.model.ManagedDomain

/**
 * Switches [domainName] to Namecheap's own name servers and copies the records read
 * from [copyFrom], if any. Returns the note that ends the summary.
 *
 * A source that cannot be read stops here, with the old name servers still in place.
 * Both zones are saved as backups before the name servers change, whatever the
 * copy's outcome.
 */
internal fun DomainsHub.switchToNamecheap(
    st: Ref.ObjectRef<NamecheapHost.NsState?>, nc: NamecheapHost,
    domainName: String, copyFrom: String?, switched: Ref.BooleanRef,
): String {
    st.element = nc.nameserverState(domainName)
    // The source is read before anything changes, so an unknown or unreadable host throws with the
    // name servers untouched.
    val ourZone = copyFrom?.let { host(it)?.read(domainName)
        ?: throw DnsException("The records at ${nameOf(it)} could not be read, so the name servers were not changed.") }
    // Namecheap's own records are optional here; if they can't be read, the backup holds no
    // records.
    val nc0 = runCatching { nc.read(domainName) }.getOrNull()
    // These keys are what applyUndoAtNamecheap reads back to restore the name servers.
    val extras = mapOf(
        "nsUsingOurDns" to st.element!!.usingOurDns.toString(),
        "nsServers" to st.element!!.servers.joinToString(","),
    )
    store.saveBackup(ZoneBackup(domainName, "namecheap", c.p.now(),
        "Before switching to Namecheap's DNS", nc0?.rrsets.orEmpty(), nc0?.readOnly.orEmpty(), extras))
    if (copyFrom != null && ourZone != null) {
        store.saveBackup(ZoneBackup(domainName, copyFrom, c.p.now(),
            "Before moving the DNS to Namecheap", ourZone.rrsets, ourZone.readOnly, ourZone.extras))
    }
    nc.setDefaultNameservers(domainName)
    // From here on the registrar points at Namecheap.
    switched.element = true
    moveTarget[domainName] = "namecheap"
    val own = managed(domainName) ?: ManagedDomain(domainName)
    // Any existing entry for the domain is removed before the updated one is added, so it is never
    // listed twice.
    c.updateSettings(c.settings.copy(domains = c.settings.domains.filter { it.name != domainName } +
        own.copy(dnsProvider = "namecheap")))
    if (ourZone == null) return " No records were copied: Namecheap's list is whatever it already held."
    val engine = engineFor(domainName)
        ?: throw DnsException("The records could not be copied (no connection to Namecheap's list).")
    val result = copyRecords(domainName, engine, ourZone.rrsets, "Copied from ${nameOf(copyFrom!!)}")
    // This throws after the switch, so switched is already true.
    if (!result.verified) throw DomainsHub.CopyFailed(result)
    return " ${result.sentence(true)}"
}
