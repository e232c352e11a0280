/*
 * Immutable value holding one server's identity, state, plan and optional address, sizing and
 * zone.
 */
package org.zalvotix.admin.upcloud

/**
 * When omitted, disks default to an empty list and remote access to false.
 */
data class UpCloudServer(
    val uuid: String,
    val title: String,
    val hostname: String,
    val state: String,
    val ip: String?,
    val plan: String,
    val cores: Int?,
    val memoryMb: Int?,
    val zone: String?,
    val disks: List<UpCloudDisk> = emptyList(),
    val remoteAccess: Boolean = false,
)
