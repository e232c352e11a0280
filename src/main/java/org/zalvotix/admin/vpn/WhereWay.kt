package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * One way to reach a host: a `url` and an optional `pin` (empty when not given).
 */
@Serializable
data class WhereWay(val url: String, val pin: String = "")
