package org.zalvotix.admin.platform

/**
 * Installs a partner app on this device.
 */
interface AppInstaller {
    /** True where installing is possible on this device. */
    val available: Boolean
    /**
     * Installs [app], reporting its progress through [progress].
     * Returns a status text.
     */
    fun install(app: PartnerApp, progress: (Float) -> Unit): String?
    /**
     * True while package [pkg] is installed.
     */
    fun installed(pkg: String): Boolean
}
