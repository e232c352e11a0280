@file:JvmName("SiteGroupsKt")

package org.zalvotix.vault.ui

/** The effective site groups, merged from every server's synced domains. */
fun VaultModel.siteGroups(): List<Set<String>> {
    // With no servers every merged list is empty, so the result equals SiteGroups.DEFAULT.
    val servers = this.servers.toList().map { it.vault.syncDomains }
    return SiteGroups.effective(
        custom = servers.flatMap { it.custom },
        global = servers.flatMap { it.global },
        excluded = servers.flatMap { it.excluded }
    )
}
