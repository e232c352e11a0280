/*
 * Serializable plan for a domain; a missing done or later decodes as an empty list or false.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainPlan(
    val domain: String,
    val mode: String,
    val done: List<String> = emptyList(),
    val later: Boolean = false,
)
