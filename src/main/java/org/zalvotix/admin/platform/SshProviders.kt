package org.zalvotix.admin.platform

import org.bouncycastle.jce.provider.BouncyCastleProvider

/** Makes sure the provider registered as "BC" is this library's full BouncyCastle, first in line. */
object SshProviders {
    private var done = false

    /** Idempotent. */
    @Synchronized
    fun ensure() {
        if (done) return
        // Replace any provider named "BC" that is not this library's own (such as a stripped
        // platform build), and install ours at the highest priority.
        val existing = java.security.Security.getProvider("BC")
        // An exact class match, so a subclass of BouncyCastleProvider is replaced too.
        if (existing == null || existing.javaClass != BouncyCastleProvider::class.java) {
            java.security.Security.removeProvider("BC")
            java.security.Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
        // Set even when the existing provider was kept, so the check runs once.
        done = true
    }
}
