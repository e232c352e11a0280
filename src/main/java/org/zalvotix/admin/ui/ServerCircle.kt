package org.zalvotix.admin.ui

/** A [CircleState] and the count that goes with it. */
class ServerCircle(
    val state: CircleState,
    val count: Int = 0,
)
