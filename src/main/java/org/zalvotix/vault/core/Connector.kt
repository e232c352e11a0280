package org.zalvotix.vault.core

/** Reduces every entry to a bare one: id, passwords, the separate
 * flag, timestamp and sync ID stay; name, addresses, copies, link id
 * and certificate are dropped. */
fun ConnectorData.idView(): ConnectorData = copy(
    servers = servers.map { s ->
        ConnServer(
            id = s.id, name = "", addresses = emptyList(), password = s.password,
            next = s.next, separate = s.separate, at = s.at, sid = s.sid, bare = true,
        )
    },
)

/** Ids of entries superseded by another entry with the same sync ID:
 * within a group the newest `at` wins, ties broken by the smaller
 * sortKey. */
fun supersededIn(d: ConnectorData): Set<String> = d.servers
    .filter { it.sid != null }
    .groupBy { it.sid }
    .filter { it.value.size > 1 }
    .flatMap { (_, b) ->
        val canon = b.minWithOrNull(compareByDescending<ConnServer> { it.at }.thenBy { it.sortKey() })
        // Identity comparison keeps only the winning object, even when another entry in the group
        // is data-equal to it. For entries at 5, 5 and 3, the smaller sortKey at 5 survives.
        b.filter { it !== canon }.map { it.id }
    }.toSet()
