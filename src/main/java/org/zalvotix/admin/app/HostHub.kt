package org.zalvotix.admin.app

import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * What the hub screen reads from one hosting account connection.
 */
interface HostHub {
    /** The managed boxes on this host account, by key. */
    val remote: Map<String, RemoteServer>
    /** Mutable, the draw de-lists a box it removed. */
    var remoteList: List<RemoteServer>
    /** True while the draw waits on a connect or a read. */
    val remoteBusy: Boolean
    /** An error string to show on the host panel, or null. */
    val remoteError: String?
    /** True once connected. */
    val connected: Boolean

    /** The id of this host connection. */
    val id: String

    /** Refresh the managed boxes. */
    fun loadRemote()

    /** Asks for wider rights on the account; does nothing unless a host overrides it. */
    fun allowWiderRights() {}

    /** The provider a managed box belongs to. */
    fun providerOf(r: RemoteServer): Provider?

    /** The LibreServer box a managed one became, or null if it isn't under management. */
    fun linked(r: RemoteServer): Server?

    /** Read one server's details. */
    fun loadOne(s: Server)

    /** The hosting provider this connection drives. */
    val provider: HostingProvider
}
