/*
 * Holds an image's id, name and optional OS version as plain data.
 */
package org.zalvotix.admin.hetzner

data class HetznerImage(
    val id: Long,
    val name: String,
    val osVersion: String?,
)
