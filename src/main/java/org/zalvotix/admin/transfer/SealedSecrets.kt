package org.zalvotix.admin.transfer

import kotlinx.serialization.Serializable

/** Encrypted secrets together with the key-derivation parameters needed to open them. */
@Serializable
data class SealedSecrets(
    val kdf: String = "pbkdf2-sha256",
    val iterations: Int = 200_000,
    val salt: String,
    val iv: String,
    val data: String,
)
