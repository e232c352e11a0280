package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.SshConfigReader

/** Demo mode reads no real ~/.ssh: it has no main config and no includes. */
object DemoSshConfig : SshConfigReader {
    override fun main(): String? = null
    /**
     * Every include pattern matches nothing, whatever it names.
     */
    override fun include(pattern: String): List<String> = emptyList()
}
