package org.zalvotix.admin.app

// Reads the domain's live facts after linking.
suspend fun liveAfterLink(hub: DomainsHub, d: String): LiveFacts = hub.liveOf(d)
