/*
 * Builds backup status from a JSON object, turning invalid fields into false or null rather than
 * failing.
 */
package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class BackupState(
    val remote: Boolean,
    val lastCopyAt: String?,
    val backupServerId: String?,
) {
    companion object {
        private fun str(o: kotlinx.serialization.json.JsonObject, k: String): String? =
            (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

        fun parse(o: kotlinx.serialization.json.JsonObject?): BackupState? {
            if (o == null) return null
            return BackupState(
                remote = (o["remote"] as? JsonPrimitive)?.booleanOrNull == true,
                lastCopyAt = str(o, "lastCopyAt")?.takeIf { it.length <= 64 },
                backupServerId = str(o, "backupServerId")?.takeIf { Regex("[0-9a-f]{16}").matches(it) },
            )
        }
    }
}
