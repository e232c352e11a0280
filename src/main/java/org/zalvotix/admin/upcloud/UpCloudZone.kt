/*
 * Immutable pair of a zone's id and its description text.
 */
package org.zalvotix.admin.upcloud

data class UpCloudZone(
    val id: String,
    val description: String,
)
