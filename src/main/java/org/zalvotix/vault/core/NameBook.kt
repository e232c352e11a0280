package org.zalvotix.vault.core

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Member display names (email -> name), held in memory only.
 */
open class NameBook {
    /**
     * Lowercased keys make lookups ignore email case. The concurrent map allows get and put from
     * several threads.
     */
    private val names = ConcurrentHashMap<String, String>() // lower(email) -> name

    open fun get(email: String): String? = names[email.lowercase()]

    @Throws(IOException::class)
    open fun put(email: String, name: String) {
        names[email.lowercase()] = name
    }
}
