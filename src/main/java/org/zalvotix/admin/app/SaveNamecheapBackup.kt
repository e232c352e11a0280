package org.zalvotix.admin.app

import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup

/** Back up Namecheap's zone (if it can be read) and name server state,
 *  then set the name servers. */
internal suspend fun saveNamecheapBackup(nc: NamecheapHost, d: String, hub: DomainsHub, m: DnsMoveState) {
    // Read first so the backup holds the name servers from before the change.
    val before = nc.nameserverState(d)
    // An unreadable zone still gets a backup, with empty record lists.
    val zone = runCatching { nc.read(d) }.getOrNull()
    // Back up before the name server change.
    val bk = ZoneBackup(
        domain = d, host = "namecheap", at = hub.c.p.now(),
        reason = "Before changing the name servers",
        rrsets = zone?.rrsets ?: emptyList(),
        readOnly = zone?.readOnly ?: emptyList(),
        extras = mapOf(
            "nsUsingOurDns" to before.usingOurDns.toString(),
            "nsServers" to before.servers.joinToString(",")
        ))
    // Saved before the switch, so the old state is kept even if setNameservers throws.
    hub.store.saveBackup(bk)
    nc.setNameservers(d, m.nameservers)
}
