package org.zalvotix.admin.app

import kotlin.Pair

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

// Runs Stalwart's DNS listing on the server, for reading its DKIM record.
suspend fun fetchDkimRun(hub: DomainsHub, server: Server): Pair<RunResult?, String?> = hub.c.loginRun(server, Commands.stalwartShowDns(), null, 100_000)
