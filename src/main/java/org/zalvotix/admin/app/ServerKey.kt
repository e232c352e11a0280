package org.zalvotix.admin.app

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.appJson

/**
 * A server keypair with its fingerprint, stored as JSON.
 */
@Serializable
class ServerKey(
    val secret: String,
    val publicKey: String,
    val fingerprint: String,
) {
    fun encode(): String = appJson.encodeToString(ServerKey.serializer(), this)

    companion object {
        /** The key stored in [text], or null when there is none or it does not parse. */
        fun decode(text: String?): ServerKey? =
            text?.let { runCatching { appJson.decodeFromString(ServerKey.serializer(), it) }.getOrNull() }
    }
}
