package org.zalvotix.admin.platform

/** Platforms with no `~/.ssh` to read: no main config and no includes. */
object NoSshConfig : SshConfigReader {
    override fun main(): String? = null
    /**
     * Every include pattern matches nothing.
     */
    override fun include(pattern: String): List<String> = emptyList()
}
