package org.zalvotix.admin.platform

/** The user's own `~/.ssh/config`. */
interface SshConfigReader {
    /** The contents of `~/.ssh/config`. */
    fun main(): String?
    /** The contents of the files that an `Include` line's [pattern] names. */
    fun include(pattern: String): List<String>
}
