/*
 * Serializable snapshot of a process tied to one server.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Kind is plain text defaulting to the ProcessKind.MOVE name; steps and paused default empty and
 * false.
 */
@Serializable
data class ProcessSave(
    val id: String,
    val kind: String = "MOVE",
    val serverId: String,
    val steps: Map<String, ProcessStepSave> = emptyMap(),
    val paused: Boolean = false,
)
