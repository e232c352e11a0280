/*
 * Stands in for launching programs: no terminals or browsers are offered, and every terminal or
 * URL launch reports success without starting anything. The installed check answers only from the
 * set passed in.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.Launcher

/**
 * Demo [Launcher]: nothing launches, and `installed` is the one question it answers.
 */
class DemoLauncher(private val installed: Set<String>) : Launcher {
    override fun terminals(): List<String> = emptyList()
    override fun browsers(): List<String> = emptyList()
    override fun terminal(title: String, argv: List<String>, pref: String, env: Map<String, String>) = LaunchResult(true)
    override fun openUrl(url: String, appWindow: Boolean, pref: String) = LaunchResult(true)
    override fun knownHostsUnlockPath(): String = "/demo/known_hosts_unlock"
    override fun bitwardenSocket(): String? = null
    /**
     * A package counts as installed only on an exact string match, so the default empty set from
     * DemoPlatform reports every package as missing.
     */
    override fun installed(pkg: String): Boolean = pkg in installed
}
