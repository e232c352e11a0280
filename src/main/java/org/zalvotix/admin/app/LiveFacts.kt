package org.zalvotix.admin.app

/** Facts read from the internet, not what the vault remembers. */
class LiveFacts(
    /** The name servers the domain points at, straight from the internet. */
    val ns: List<String>,
    /** Whether the live zone answers at all. */
    val reached: Boolean,
    /** Null when it couldn't be told. */
    val ds: Boolean?,
    /** The company that serves those name servers, for the checklist wording. */
    val company: String?,
    /** How many of the records we wrote could not be found as served. They are
     *  only ever measured against the ones we wrote. */
    val ownMissing: Int,
    /** Out of how many of ours the count of missing above is about. */
    val ownChecked: Int,
    /** When this reading was taken. */
    val at: Long,
)
