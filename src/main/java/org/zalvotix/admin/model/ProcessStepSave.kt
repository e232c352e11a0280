package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** The saved state of one process step. */
@Serializable
data class ProcessStepSave(
    val status: String = "todo",
    val at: Long = 0,
    val mode: String = "",
    val line: String = "",
)
