/*
 * Serializable order record for a domain; a missing orderId or total decodes as null or an empty
 * string.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainOrder(
    val domain: String,
    val at: Long,
    val state: String,
    val orderId: String? = null,
    val total: String = "",
)
