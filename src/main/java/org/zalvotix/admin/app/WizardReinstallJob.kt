package org.zalvotix.admin.app

import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.provider.HostingProvider

/** Reinstall one host, passing each state it reports to the wizard and the keep-alive hold. */
internal suspend fun reinstallJob(hp: HostingProvider, id: String, k: KeyChoice, w: Wizard, hold: KeepAlive.Hold) {
	// Each reported state goes to both the wizard message and the keep-alive hold, so they match.
	hp.reinstall(
		id, k.line,
		{ s -> w.reinstallMessage = s; hold.update(s) },
		w.waitMs, w.pollMs)
}
