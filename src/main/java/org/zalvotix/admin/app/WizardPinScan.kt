package org.zalvotix.admin.app

/**
 * Scan the SSH host keys the server at [ip]:[port] offers, with a 20 second
 * timeout.
 */
internal suspend fun pinScan(w: Wizard, ip: String, port: Int): String? =
	w.c.ssh.scanHostKeys(ip, port, 20_000)
