package org.zalvotix.admin.app

import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.ovh.ConsumerRequest
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.OvhRights

// Asks OVH for a new credential with the app's rules, using the keys without a consumer key.
internal suspend fun connectRequest(hub: OvhHub, a: ProviderAccount, k: OvhKeys): ConsumerRequest {
    // The consumer key is blanked, so any key already held is not sent with the request for a new
    // one.
    val api = OvhApi(hub.c.p.crypto, hub.c.p.http, a.endpoint,
        k.copy(ck = ""), hub.c.p.now)
    return api.requestCredential(OvhRights.rules)
}
