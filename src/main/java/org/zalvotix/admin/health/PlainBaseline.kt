package org.zalvotix.admin.health

import kotlinx.serialization.Serializable

/** Saved SSH key ids and listening-port ids, with the time they were saved. */
@Serializable data class PlainBaseline(
  val savedAt: Long = 0,
  val keys: List<String> = emptyList(),
  val ports: List<String> = emptyList(),
)
