package org.zalvotix.admin.app

/** Scans the SSH host keys of host [t].first on port [t].second. */
suspend fun recordHostKeysScan(hub: EnrollHub, t: Pair<String, Int>): String? =
    hub.c.ssh.scanHostKeys(t.first, t.second)
