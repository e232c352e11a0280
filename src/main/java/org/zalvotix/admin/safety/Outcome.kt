package org.zalvotix.admin.safety

/**
 * What an action means at [company]: what is lost, what is kept, and the sentences that
 * describe it.
 */
class Outcome(
    val company: String,
    val lose: List<String>,
    val keep: List<String>,
    val sentences: List<String>,
)
