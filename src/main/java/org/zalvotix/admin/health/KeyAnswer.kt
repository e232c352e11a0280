package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * What the server says about one login key: its status, when it changed, and the new public key if there is one.
 */
class KeyAnswer(val status: String, val keyChangedAtMs: Long?, val newKey: String?) {
    companion object {
        /** \null when the output is no JSON object or has no status. */
        fun parse(out: String): KeyAnswer? {
            val obj = LpCli.json(out) ?: return null
            // A missing, JSON-null or non-primitive status rejects the whole answer, while a
            // missing new_public_key only leaves newKey null.
            val status = (obj["status"] as? JsonPrimitive)?.contentOrNull ?: return null
            val changed = (obj["key_changed_at"] as? JsonPrimitive)?.contentOrNull
            return KeyAnswer(
                status = status,
                keyChangedAtMs = Iso.parse(changed),
                newKey = (obj["new_public_key"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }
}
