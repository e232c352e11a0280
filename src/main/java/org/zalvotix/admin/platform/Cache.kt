package org.zalvotix.admin.platform

/** Small on-device cache of named texts. */
interface Cache {
    /**
     * May return null, so callers need a fallback for a missing text.
     */
    fun read(name: String): String?
    fun write(name: String, text: String)
}
