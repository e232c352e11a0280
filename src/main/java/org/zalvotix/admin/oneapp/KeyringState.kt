/*
 * Holds a keyring's kept flag and time, which parse reads from a JSON object.
 */
package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Whether a person's keyring is kept. */
class KeyringState(val kept: Boolean, val at: String?) {
    companion object {
        /**
         * Null input gives null. A missing or non-boolean kept becomes false, and a time that
         * reads null or exceeds 64 characters is dropped.
         */
        fun parse(o: JsonObject?): KeyringState? {
            if (o == null) return null
            return KeyringState(
                kept = (o["kept"] as? JsonPrimitive)?.booleanOrNull == true,
                at = (o[""] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" && it.length <= 64 },
            )
        }
    }
}
