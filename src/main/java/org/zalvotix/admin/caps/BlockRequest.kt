package org.zalvotix.admin.caps

/** What to block, and for how long (null = until further notice). */
class BlockRequest(val id: String, val address: String, val forSec: Long?, val reason: String)
