/*
 * Returns the hosting provider's server list exactly as servers() gives it.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

fun rentedPrepRescueInRescue(hp: HostingProvider): List<RemoteServer> = hp.servers()
