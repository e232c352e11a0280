package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** One domain, gathered across the servers that answer for it.
 *
 *  [home] is the domain's main server, if set; [alsoOn] holds further servers. */
class DomainRow(
    val name: String,
    val registrar: String?,
    val editHost: String?,
    /** Live facts about the domain, or null when there are none. */
    val live: LiveFacts?,
    val dnssec: Boolean?,
    val dsNote: String?,
    val expires: String?,
    val daysLeft: Int?,
    val autoRenew: Boolean?,
    val servers: List<Server>,
    val manual: Boolean,
    val mail: Boolean,
    val privacy: Boolean?,
    val home: Server? = null,
    val alsoOn: List<Server> = emptyList(),
) {
    /** The company named in the live facts, or null without them. */
    val answeredBy: String? get() = live?.company
    /** The domain is one this app manages, so its records are ours to set. */
    val ours: Boolean get() = manual
    /** The provider whose DNS this domain is edited at, or null when none is linked. */
    val provider: String? get() = editHost
}
