/*
 * Shows a person's account email and a SHA-256 fingerprint of their public key, inside a column.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.security.MessageDigest
import org.zalvotix.vault.core.BwCrypto
import org.zalvotix.vault.core.Person

internal class SharePageKeyHint(
    private val person: Person,
    private val key: String
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Small("Account: " + this.person.email)
        // The key is decoded by BwCrypto.unb64, and the raw bytes are hashed. Each of the 32
        // digest bytes prints as two lowercase hex digits, which gives 64 characters.
        val bs = MessageDigest.getInstance("SHA-256")
            .digest(BwCrypto.unb64(this.key))
        Small(
            "Their public key, SHA-256: " + bs.joinToString("") { b ->
                "%02x".format(b)
            }
        )
    }
}
