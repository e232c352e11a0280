package org.zalvotix.vault.core

import java.io.IOException
import kotlinx.serialization.json.JsonObject

/** Carries one request to the other device and brings back its answer. */
fun interface SyncTransport {
    /**
     * Declared for Java callers. A failed call throws IOException instead of returning a reply.
     */
    @Throws(IOException::class)
    fun call(request: JsonObject): JsonObject
}
