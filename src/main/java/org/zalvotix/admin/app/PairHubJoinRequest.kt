package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.vpn.WgKeys

/**
 * Join a server by invite token. With VPN keys, the device's public key
 * and id are sent along.
 */
suspend fun PairHub.joinRequest(a: String, l: AppLink.Join, p: String, k: WgKeys?): AppResult<InviteRedeemed> =
    api.join(
        a,
        l.token,
        p,
        deviceName ?: c.enroll.deviceName(),
        c.p.device.kind,
        "0.41.61",
        l.pins[origin(a)],
        k?.publicKey,
        if (k != null) c.enroll.deviceId() else null,
        // Longer timeout when a VPN key is enrolled
        if (k != null) 60_000 else 30_000,
    )
