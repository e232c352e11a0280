package org.zalvotix.vault.core

/** Argon2id cost settings */
data class LvaultKdf(
    val memoryKiB: Int = 65_536, // 64 MiB
    val iterations: Int = 3,
    val parallelism: Int = 1
)
