/*
 * Serializable notice record; body defaults to empty and read to false.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalNotice(
    val id: String,
    val at: Long,
    val title: String,
    val body: String = "",
    val read: Boolean = false
)
