package org.zalvotix.vault.core

import java.io.IOException

/** The HTTP port. The host app supplies the real implementation. */
interface Http {
    /**
     * Declared so Java callers must also handle IOException from the transport.
     */
    @Throws(IOException::class)
    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        form: Boolean = false,
    ): Reply
}
