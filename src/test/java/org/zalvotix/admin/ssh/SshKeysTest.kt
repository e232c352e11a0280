package org.zalvotix.admin.ssh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.vault.core.OpenSshKey

class SshKeysTest {
    @Test fun labelledKeyCarriesItsOwnFingerprintAndReadsBack() {
        var seen = ""
        val k = SshKeys.generateLabelled(JvmCrypto) { fp -> seen = fp; "librevault:owner@phone:abcdef" }
        val (type, blob) = SshKeys.blobOf("restrict " + k.publicLine)!!
        assertEquals("ssh-ed25519", type)
        assertEquals(OpenSshKey.fingerprint(k.publicLine), seen)
        assertEquals(seen, SshKeys.fingerprint(JvmCrypto, blob))
        assertEquals("librevault:owner@phone:abcdef", OpenSshKey.comment(k.privatePem))
    }

    @Test fun seedKeyIsAnOpenSshPemAndBadBlobsAreRefused() {
        val seed = ByteArray(32) { it.toByte() }
        val a = SshKeys.fromSeed(JvmCrypto, seed, "x")
        assertTrue(a.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
        assertEquals("x", OpenSshKey.comment(a))
        assertNull(SshKeys.blobOf("ssh-ed25519 AAAAC3NzaC1yc2EAAAA"))
    }
}
