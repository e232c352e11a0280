package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Plan

// Applies the plan to the domain through the engine, with the hub's plan reason.
suspend fun applyPlan(e: DnsEngine, d: String, p: Plan, hub: DomainsHub): Applied = e.apply(d, p, hub.planReason)
