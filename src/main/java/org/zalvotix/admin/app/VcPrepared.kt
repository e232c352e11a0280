package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/** A freshly prepared invite: the invitee's public key and the `from` name the invite carries. */
@Serializable
data class VcPrepared(val schema: Int = 1, val publicKey: String = "", val from: String = "")
