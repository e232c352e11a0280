package org.zalvotix.vault.core

object LinkPick {

    // Who owns each srv id. `matches` gives the servers one link names; `serverId` reads
    // the sid out of one object.
    fun <L> owners(
        links: List<L>,
        serverId: (L) -> String,
        matches: (L) -> List<ConnServer>
    ): Map<String, L> {
        // Keyed in the order servers first appear, so the result keeps that order. Each list gets
        // at least one object, so first() never fails.
        val byServer = LinkedHashMap<String, ArrayList<L>>()
        for (obj in links) for (conn in matches(obj)) byServer.getOrPut(conn.id) { ArrayList() }.add(obj)
        // When a server id repeats, the last ConnServer with that id is kept, and its sid is the
        // one checked.
        val connById = links.flatMap { matches(it) }.associateBy { it.id }
        val owners = LinkedHashMap<String, L>()
        for ((srvId, objs) in byServer) {
            // If two objects carry the recorded sid, singleOrNull gives null and the first object
            // naming the server wins.
            val recorded = connById[srvId]?.sid
            // The one object whose id equals the server's sid owns it.
            val owner = if (recorded != null) objs.singleOrNull { serverId(it) == recorded } else null
            // No single object carries the id: take the first one naming it.
            owners[srvId] = owner ?: objs.first()
        }
        return owners
    }
}
