/*
 * Reports app logins as unavailable: no grants are listed and every revoke returns false.
 */
package org.zalvotix.admin.platform

object NoAppLogins : AppLoginControl {
    override val available = false
    override fun grants(): List<AppGrant> = emptyList()
    override fun revoke(serverId: String, appId: String): Boolean = false
}
