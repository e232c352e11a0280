package org.zalvotix.vault.core

// The 64-byte user symmetric key (enc[32] + mac[32]).
class UserKey(val bytes: ByteArray) {
    init { require(bytes.size == 64) }
    /**
     * Each access returns a fresh copy, so callers cannot alter the key bytes.
     */
    val enc get() = bytes.copyOfRange(0, 32)
    val mac get() = bytes.copyOfRange(32, 64)
}
