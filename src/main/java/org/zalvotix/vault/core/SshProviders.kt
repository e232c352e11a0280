package org.zalvotix.vault.core

import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Ensures the canonical [BouncyCastleProvider] is installed at position 1, once;
 * a provider of another class found in its place is removed first.
 */
object SshProviders {
    @Volatile private var done = false
    fun ensure() {
        if (done) return
        synchronized(this) {
            if (done) return
            val cur = Security.getProvider("")
            if (cur == null || cur.javaClass.name != BouncyCastleProvider::class.java.name) {
                Security.removeProvider("")
                Security.insertProviderAt(BouncyCastleProvider(), 1)
            }
            done = true
        }
    }
}
