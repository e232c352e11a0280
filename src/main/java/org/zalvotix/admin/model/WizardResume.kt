package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** A wizard run that can be resumed: its server, optional remote id,
 *  current step and timestamp. */
@Serializable
data class WizardResume(
    val serverId: String,
    val remoteId: String? = null,
    val step: String,
    val at: Long = 0,
)
