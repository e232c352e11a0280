package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

// One public key as we know it.
@Serializable
data class KeyRecord(
    val fp: String,
    val type: String,
    val bits: Int? = null,
    val comment: String = "",
    val publicLine: String = "",
    val places: List<String> = emptyList(),
    val cls: String? = null,
    val purpose: String = "",
    val passphrase: Boolean? = null,
    val firstSeen: Long = 0,
    val name: String = "",
    val note: String = "",
    val mine: Boolean = false,
    val deviceId: String = "",
    val device: String = "",
    val helper: Boolean = false,
    val expiresAt: Long = 0,
    val addedAt: Long = 0,
    // The app that made the key, for keys an app made.
    val state: String = "",
)
