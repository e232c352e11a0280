package org.zalvotix.admin.health

/** What to show on the blocked screen. */
class BlockList(
    val blocks: List<Block>,
    /** True when the server supports ending a block. */
    val canUnblock: Boolean,
)
