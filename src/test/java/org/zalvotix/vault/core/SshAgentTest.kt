package org.zalvotix.vault.core

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SshAgentTest {
    private val made = AgentKeys.generate("deploy")
    private val key = AgentKey("k1", "deploy", AgentKeys.parse(made.pem))
    private var allowed = true
    private val agent = SshAgentProtocol(object : AgentPort {
        override fun keys() = listOf(key)
        override fun allow(key: AgentKey, user: String, who: String) = allowed
    })

    @Test fun aKeyFileReadBackSignsForTheAgentOnlyWhenAllowed() {
        assertArrayEquals(made.blob, key.key.blob)
        assertEquals("deploy", key.key.comment)
        val data = "session".toByteArray()
        val request = byteArrayOf(SshAgentProtocol.SIGN_REQUEST.toByte()) + AgentKeys.sshString(made.blob) + AgentKeys.sshString(data)
        val r = AgentKeys.Reader(agent.handle(request, "ssh"))
        val body = AgentKeys.Reader(r.str())
        assertEquals(SshAgentProtocol.SIGN_RESPONSE, body.byte_())
        val sig = AgentKeys.Reader(body.str())
        assertEquals("ssh-ed25519", String(sig.str()))
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(made.blob.copyOfRange(made.blob.size - 32, made.blob.size), 0)); update(data, 0, data.size) }
        assertTrue(v.verifySignature(sig.str()))
        allowed = false
        assertArrayEquals(SshAgentProtocol.failure, agent.handle(request, "ssh"))
    }

    @Test fun aKeyWithAPassphraseIsRefused() {
        val raw = "openssh-key-v1\u0000".toByteArray() + AgentKeys.sshString("aes256-ctr".toByteArray()) +
            AgentKeys.sshString("bcrypt".toByteArray()) + AgentKeys.sshString(ByteArray(0)) + AgentKeys.u32(1)
        val pem = "-----BEGIN OPENSSH PRIVATE KEY-----\n" + java.util.Base64.getEncoder().encodeToString(raw) +
            "\n-----END OPENSSH PRIVATE KEY-----\n"
        val e = runCatching { AgentKeys.parse(pem) }.exceptionOrNull()
        assertTrue(e is AgentKeys.Refused && e.message!!.contains("passphrase"))
    }
}
