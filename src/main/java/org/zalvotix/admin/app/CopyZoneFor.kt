package org.zalvotix.admin.app

// Copies the zone to the destination host; no source when it is the destination itself.
suspend fun copyZoneFor(hub: DomainsHub, d: String, copyFrom: String?, hostId: String): String = hub.copyZone(d, copyFrom.takeIf { it != hostId }, hostId)
