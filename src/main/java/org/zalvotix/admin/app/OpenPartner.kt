/*
 * Calls the engine's openPartner with true and returns its Boolean result.
 */
package org.zalvotix.admin.app

fun openPartner(hub: NetworksHub): Boolean = hub.engine.openPartner(true)
