package org.zalvotix.vault.core

/**
 * Two-way reconciliation: keep each record's most recent change, union
 * deletions, and let entries that share an id fill in each other's details.
 */
object ConnectorMerge {
    fun merge(a: ConnectorData, b: ConnectorData): ConnectorData {
        val gone = HashMap<String, Long>()
        for ((id, at) in a.gone + b.gone) {
            // The deletion time is the latest seen on either side. The map sum keeps only b's
            // value for a shared id, so both maps are read again.
            gone[id] = maxOf(a.gone[id] ?: 0L, b.gone[id] ?: 0L, at)
        }
        val byId = HashMap<String, ConnServer>()
        for (s in a.servers + b.servers) {
            val old = byId[s.id]
            // Equal times go to the smaller sortKey, so merge(a, b) and merge(b, a) pick the same
            // record.
            if (old == null || s.at > old.at ||
                (s.at == old.at && s.sortKey() < old.sortKey())) byId[s.id] = s
        }
        // The same id can arrive from both sides with different details. The
        // chosen record keeps its place; an unplaced one takes its details from
        // a placed entry of the same id, and a missing sid is inherited from
        // any other entry that has one.
        val groups = (a.servers + b.servers).groupBy { it.id }
        // This iterates over a snapshot because entries of byId are replaced inside the loop.
        for ((id, keep) in byId.toMap()) {
            // Identity rather than equality, so an equal copy from the other side still counts as
            // another entry.
            val others = groups[id].orEmpty().filter { it !== keep }
            // Details are only carried over onto a record that is unplaced.
            val twin = if (keep.unplaced) others.firstOrNull { !it.unplaced } else null
            val sid = keep.sid ?: others.firstNotNullOfOrNull { it.sid }
            byId[id] = when {
                twin != null -> keep.copy(
                    name = twin.name, addresses = twin.addresses, email = twin.email,
                    copies = twin.copies, linkId = twin.linkId, cert = twin.cert, sid = sid, bare = false,
                )
                sid != keep.sid -> keep.copy(sid = sid)
                else -> keep
            }
        }
        // A deletion stands only if nothing younger revived the record.
        val alive = LinkedHashMap<String, Long>()
        for ((id, at) in gone) {
            val s = byId[id]
            // The deletion must be strictly newer. A record changed at the same time as its
            // deletion survives.
            if (s == null || s.at < at) alive[id] = at
        }
        // Order is first appearance, with a's ids first and then ids only b has.
        val ids = (a.servers.map { it.id } + b.servers.map { it.id }).distinct()
        // A tie on at keeps a's recovery, since maxByOrNull returns the first maximum.
        val rec = listOfNotNull(a.recovery, b.recovery).maxByOrNull { it.at }
        return ConnectorData(ids.mapNotNull { id -> byId.values.firstOrNull { it.id == id } }, alive, rec)
    }
}
