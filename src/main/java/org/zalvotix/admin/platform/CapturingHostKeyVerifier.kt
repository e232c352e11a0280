package org.zalvotix.admin.platform

import java.security.PublicKey
import java.util.Base64
import kotlin.jvm.internal.Ref
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier

/** Records the host's key as "<type> <base64>" in [got] and then rejects the connection, so the
 *  key is learned without being trusted. */
internal class CapturingHostKeyVerifier(private val got: Ref.ObjectRef<String?>) : HostKeyVerifier {
    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        val keyType = KeyType.fromKey(key).toString()
        // The key in SSH wire encoding, base64 as in a known_hosts line.
        val b64Key = Base64.getEncoder().encodeToString(Buffer.PlainBuffer().putPublicKey(key).compactData)
        got.element = "$keyType $b64Key"
        // Always rejects, so the connection fails; read [got] after that failure.
        return false
    }
    /**
     * No stored keys, so no host key algorithm is preferred.
     */
    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
}
