/*
 * Reads partner state directly from the engine, leaving hub.partner unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.PartnerState

fun currentPartner(hub: NetworksHub): PartnerState = hub.engine.partner()
