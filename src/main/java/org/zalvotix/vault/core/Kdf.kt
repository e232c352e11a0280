package org.zalvotix.vault.core

/**
 * How the master password is turned into a key.
 *
 * `type` 0 is PBKDF2, where `iterations` is the work. `type` 1 also takes
 * `memoryMiB` and `parallelism`.
 *
 * [check] rejects unknown types and settings outside the accepted ranges.
 */
data class Kdf(
    val type: Int = 0,
    val iterations: Int = 600_000,
    val memoryMiB: Int = 0,
    val parallelism: Int = 0,
) {
    @Throws(UnsupportedKdf::class)
    fun check(): Kdf {
        when (type) {
            // PBKDF2 accepts any work from 1 to 10,000,000.
            0 -> if (iterations !in 1..10_000_000)
                throw UnsupportedKdf("This vault uses key settings LibreVault does not accept")
            // All three settings must be in range, for example 3 iterations, 64 MiB and 4 threads.
            1 -> if (iterations !in 2..10 || memoryMiB !in 15..1024 || parallelism !in 1..16)
                throw UnsupportedKdf("This vault uses key settings LibreVault does not accept")
            else -> throw UnsupportedKdf("This vault uses a key type LibreVault does not support")
        }
        // Returns itself, so a setting can be checked inline as Kdf(...).check().
        return this
    }

    companion object {
        /** A PBKDF2 setting, for a caller that only chose the work. */
        fun pbkdf2(iterations: Int): Kdf = Kdf(type = 0, iterations = iterations)
    }
}
