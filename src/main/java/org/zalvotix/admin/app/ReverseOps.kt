package org.zalvotix.admin.app

/**
 * Reading and setting the name for an address.
 */
interface ReverseOps {
    /** The name currently set for this address. */
    suspend fun current(ip: String): String?

    /** Set the name for this address. */
    suspend fun set(ip: String, name: String)
}
