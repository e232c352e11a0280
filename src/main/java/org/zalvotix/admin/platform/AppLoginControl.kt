package org.zalvotix.admin.platform

import org.zalvotix.admin.app.Controller

/**
 * Lists and revokes the sign-in grants of apps on this device.
 */
interface AppLoginControl {
    /** True where grants can be listed and revoked on this device. */
    val available: Boolean

    /**
     * Hands this control the app's [Controller]. No-op by default.
     */
    fun attach(c: Controller) {}
    /** Every grant on this device. */
    fun grants(): List<AppGrant>
    /** Revoke one grant; returns true on success. */
    fun revoke(serverId: String, appId: String): Boolean
}
