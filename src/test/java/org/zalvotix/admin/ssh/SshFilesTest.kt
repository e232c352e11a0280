package org.zalvotix.admin.ssh

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.zalvotix.admin.platform.JvmCrypto

class SshFilesTest {
    @Test fun configHostsIncludesAndUnlockTwins() {
        val text = """
            Port 2200
            Host web web.example  # main box
              HostName=203.0.113.7
              Port 2222
              User admin
              ProxyJump NONE
            Host web-unlock
              HostName 203.0.113.7
              Port 2223
            Host *.internal
              User ops
            Include extra.conf
        """.trimIndent()
        val hosts = SshConfig.parse(text, { if (it == "extra.conf") listOf("Host db\n  User \"db admin\"") else emptyList() })
        // The included file's hosts land where the Include stands.
        assertEquals(listOf("web", "web-unlock", "db"), hosts.map { it.primary })
        val web = SshConfig.resolve(hosts, "web.example")!!
        assertEquals(2222, web.sshPort)
        assertNull(web.proxyJump)
        assertEquals("db admin", SshConfig.resolve(hosts, "db")!!.user)
        val c = SshConfig.candidates(hosts)
        assertEquals(listOf("web", "db"), c.map { it.alias })
        assertEquals("web-unlock", c[0].unlock?.primary)
    }

    @Test fun knownHostsMatchPlainAndHashedNames() {
        val salt = ByteArray(20) { it.toByte() }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(salt, "HmacSHA1")) }
        val b64 = Base64.getEncoder()
        val hashed = "|1|${b64.encodeToString(salt)}|${b64.encodeToString(mac.doFinal("[box]:2222".toByteArray()))}"
        val entries = listOf(
            KnownHost(listOf("other"), null, "ssh-ed25519 AAA0"),
            KnownHost(listOf("[BOX]:2222", "10.0.0.2"), null, "ssh-ed25519 AAA1"),
            KnownHost(emptyList(), hashed, "ssh-rsa AAA2"),
            KnownHost(listOf("box"), null, "ssh-ed25519 AAA3"),
        )
        assertEquals(listOf("ssh-ed25519 AAA1", "ssh-rsa AAA2"), KnownHosts.keysFor(entries, "box", 2222, JvmCrypto))
        assertEquals(listOf("ssh-ed25519 AAA3"), KnownHosts.keysFor(entries, "box", 22, JvmCrypto))
        assertEquals(1, KnownHosts.hashedCount(entries))
    }

    @Test fun keyCommentsReadBackForEveryApp() {
        val fp = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(byteArrayOf(0xab.toByte(), 0x01, 0x2c, 0, 0, 0))
        for (app in KeyComment.APPS) {
            val p = KeyComment.parse(KeyComment.make(app, null, "phone", fp))!!
            assertEquals(app, p.app)
            assertEquals("owner", p.person)
            assertEquals("ab012c", p.id)
        }
        assertNull(KeyComment.parse("someone@laptop"))
    }
}
