package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/** One entry in the change history: a round, or the undo of one. */
@Serializable
data class ChangeLog(
    val at: Long,
    val host: String,             // which server it was about
    val summary: String,
    val changes: List<LoggedChange>,
    val undone: Boolean = false,  // rolled back since
    val wasUndo: Boolean = false, // marks a roll-back entry
)
