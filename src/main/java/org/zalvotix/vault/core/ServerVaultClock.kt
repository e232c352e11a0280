package org.zalvotix.vault.core

/** Wall-clock time in milliseconds. */
private object ServerVaultClock : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
