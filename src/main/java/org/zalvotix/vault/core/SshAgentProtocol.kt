package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream

/** Answers ssh-agent requests: lists the port's keys, and signs with one
 * when the port allows it. */
class SshAgentProtocol(private val port: AgentPort) {

    /** One request body in, one framed answer out; anything unexpected
     * gets a failure answer. */
    fun handle(msg: ByteArray, who: String): ByteArray {
        if (msg.isEmpty()) {
            return failure
        }

        return try {
            when (msg[0].toInt() and 0xFF) {
                REQUEST_IDENTITIES -> {
                    val keys = port.keys()
                    val keysOut = ByteArrayOutputStream()
                    keysOut.write(IDENTITIES_ANSWER)
                    keysOut.write(AgentKeys.u32(keys.size))
                    for (k in keys) {
                        keysOut.write(AgentKeys.sshString(k.key.blob))
                        keysOut.write(AgentKeys.sshString(k.name.toByteArray()))
                    }
                    frame(keysOut.toByteArray())
                }

                SIGN_REQUEST -> {
                    val r = AgentKeys.Reader(msg, 1)
                    val blob = r.str()
                    val data = r.str()
                    // Any flags after the data are not read.
                    val sharedKey = port.keys().find { it.key.blob.contentEquals(blob) }
                        ?: return failure
                    if (!port.allow(sharedKey, userOf(data), who)) {
                        return failure
                    }
                    frame(byteArrayOf(SIGN_RESPONSE.toByte()) + AgentKeys.sshString(AgentKeys.sign(sharedKey.key.seed, data)))
                }

                else -> failure
            }
        } catch (e: Exception) {
            failure
        }
    }

    companion object {
        const val REQUEST_IDENTITIES = 11
        const val IDENTITIES_ANSWER = 12
        const val SIGN_REQUEST = 13
        const val SIGN_RESPONSE = 14
        const val FAILURE = 5
        const val MAX = 262_144

        /** Prefix a reply body with its u32 length. */
        fun frame(body: ByteArray) = AgentKeys.u32(body.size) + body

        val failure get() = frame(byteArrayOf(FAILURE.toByte()))

        /** The user name in a sign request's data (message 50, a userauth
         * request), with control characters dropped and cut to 64
         * characters; empty when there is none or it can't be read. */
        fun userOf(data: ByteArray): String = try {
            val r = AgentKeys.Reader(data)
            r.str()
            if (r.byte_() == 50) {
                String(r.str()).filter { it >= ' ' }.take(64)
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }
}
