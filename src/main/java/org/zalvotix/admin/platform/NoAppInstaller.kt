/*
 * Reports installing as unavailable: install returns null without reporting progress, and nothing
 * counts as installed.
 */
package org.zalvotix.admin.platform

object NoAppInstaller : AppInstaller {
    override val available = false
    override fun install(app: PartnerApp, progress: (Float) -> Unit): String? = null
    override fun installed(pkg: String): Boolean = false
}
