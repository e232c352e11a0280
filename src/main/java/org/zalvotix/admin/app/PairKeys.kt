/*
 * Gathers the pending Wg keys, only when networks are available, and the device public key. Either
 * value is null when it is unavailable or its call fails.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.WgKeys

internal suspend fun PairHub.pairKeys(): Pair<WgKeys?, String?> {
    val wg = if (controller.networks.available) pendingWg() else null
    val box = runCatching { controller.enroll.devicePublic(true) }.getOrNull()
    return wg to box
}
