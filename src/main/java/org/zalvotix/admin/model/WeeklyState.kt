package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Weekly state: when it was last sent, plus the counts kept with it.
 *  [lastSent] is 0 until the first send. */
@Serializable
data class WeeklyState(
    val lastSent: Long = 0,
    val counts: Map<String, Int> = emptyMap(),
)
