package org.zalvotix.admin.domains

/**
 * The outcome of one round: the captured prior state, and what the resolvers
 * now say.
 */
class Applied(
    val backup: ZoneBackup,
    val verification: List<Verification>,
)
