/*
 * Holds one request payload as a serializable record of strings, an email list and a version
 * number v defaulting to 1.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field, leaving empty strings
 * or an empty list.
 */
@Serializable
data class VaultLinkRequest(
    val serverId: String = "",
    val v: Int = 1,
    val action: String = "",
    val signup: String = "",
    val publicKey: String = "",
    val app: String = "",
    val standbyId: String = "",
    val keyring: String = "",
    val find: String = "",
    val emails: List<String> = emptyList(),
    val method: String = "",
    val path: String = "",
    val body: String = "",
    val text: String = "",
    val replaces: String = ""
)
