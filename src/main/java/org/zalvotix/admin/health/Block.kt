package org.zalvotix.admin.health

/** One block, as it should be shown. */
class Block(
    val address: String,
    val reason: String,
    val community: Boolean,
    val startedMs: Long?,
    val endsMs: Long?,
    /** True when this might be one of the person's own devices. */
    var mightBeYou: Boolean = false,
    /** The server's key for this block. */
    val id: String = "",
)
