package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * History entry for an SSH key that is no longer present on a server,
 * with the reason it went away in [why].
 */
@Serializable
data class KeyHistory(
    val fp: String,
    val type: String,
    val comment: String = "",
    val publicLine: String,
    val serverId: String,
    val user: String,
    val added: Long = 0L,
    val removed: Long,
    val why: String = REMOVED,
    val by: String = "",
    val rawLine: String = ""
) {
    /**
     * Preset reasons for [why]; since [why] is a plain String, other text can also be stored.
     */
    companion object {
        /**
         * Default [why] when no reason is passed.
         */
        const val REMOVED = "Removed"
        const val REPLACED = "Replaced by a new key"
        const val DEVICE_REMOVED = "Device removed"
        const val REFRESHED = "Replaced (key refresh)"
    }
}
