/*
 * Exercises SshjSsh against local sockets and a temporary directory, with secrets kept in a
 * HashMap and JvmCrypto for cryptography. No SSH server answers in any test, so only the refusal,
 * timeout and missing-key paths run. The tests also check how fingerprints are formatted and how
 * host keys are written to and removed from the known-hosts file.
 */
package org.zalvotix.admin.platform

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class SshjSshTest {
    /**
     * An in-memory SecretStore handed to SshjSsh.
     */
    private class MapSecrets : SecretStore {
        val map = HashMap<String, String>()
        override val description = "memory"
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String) { map[key] = value }
        override fun delete(key: String) { map.remove(key) }
    }

    private val dir: File = Files.createTempDirectory("sshj").toFile()
    private val secrets = MapSecrets()
    private val ssh = SshjSsh(dir, secrets, JvmCrypto)

    /**
     * Maps a run's exit code, error text and timeout flag to the outcome class the rest of the app
     * acts on.
     */
    private fun outcome(r: RunResult) = Ssh.classify(r.exit, r.err, r.timedOut)

    /**
     * Binding port 0 and closing the socket gives a port that, most likely, nothing listens on.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test fun withoutADeviceKeyALoginIsRefusedAsAuthBeforeAnyConnection() {
        // With no device key, the run is classified as AUTH.
        val r = ssh.run(SshCall(SshTo.Address("127.0.0.1", freePort(), "root", "$dir/kh"), SshWho.Login, command = "uptime"))
        assertEquals(SshOutcome.AUTH, outcome(r))
        // A sign-in makes the phone's own key, so the next login gets as far as the server.
        assertEquals(SignIn.OK, ssh.signIn(org.zalvotix.admin.model.Server("s1", "box", host = "127.0.0.1"), false))
        assertNotNull(ssh.deviceKey(false))
    }

    @Test fun aClosedPortIsTransientAndAHostThatNeverAnswersTimesOut() {
        // A key exists after this, so the run below gets as far as connecting.
        assertNotNull(ssh.deviceKey(true))
        val refused = ssh.run(SshCall(SshTo.Address("127.0.0.1", freePort(), "root", "$dir/kh"), SshWho.Login, command = "true"))
        // A refused connection exits 255 with the socket error in err, which classifies as
        // TRANSIENT.
        assertEquals(255, refused.exit)
        assertTrue(refused.err, refused.err.contains("Connection refused"))
        assertEquals(SshOutcome.TRANSIENT, outcome(refused))

        ServerSocket(0).use { silent ->
            val started = System.currentTimeMillis()
            // The socket is bound but nothing ever speaks on it, so the run ends only by its 600
            // ms timeout.
            val r = ssh.run(SshCall(SshTo.Address("127.0.0.1", silent.localPort, "root", "$dir/kh"), SshWho.Login,
                command = "true", timeoutMs = 600))
            assertEquals(SshOutcome.TRANSIENT, outcome(r))
            // Returning within five seconds shows that timeoutMs is honoured.
            assertTrue(System.currentTimeMillis() - started < 5_000)
        }
    }

    @Test fun fingerprintsReadLikeSshKeygen() {
        val blob = "AAAAC3NzaC1lZDI1NTE5AAAAIEVnD/vGJt4M129qD0I40mTighqAFknzQKEEwe/fq6GS"
        // Each line gives bits, SHA-256 fingerprint, comment and key type; for a known-hosts line
        // the host name takes the comment's place.
        assertEquals(
            "256 SHA256:sZMGcB/aQ8czteErVGWN4YZBCJRqpFqcDnOOURB6D9U me@phone (ED25519)\n" +
                "256 SHA256:sZMGcB/aQ8czteErVGWN4YZBCJRqpFqcDnOOURB6D9U example.org (ED25519)",
            ssh.fingerprints("ssh-ed25519 $blob me@phone\nexample.org ssh-ed25519 $blob\n"))
    }

    @Test fun trustedKeysAreRecordedOnceAndForgotten() {
        val key = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIEVnD/vGJt4M129qD0I40mTighqAFknzQKEEwe/fq6GS"
        // The second key differs only by its comment and is written once; port 2222 is written as
        // [host]:port and port 22 as the bare host.
        ssh.trustHostKeys("example.org", 2222, listOf(key, "$key comment"))
        ssh.trustHostKeys("example.org", 22, listOf(key))
        val known = File(ssh.knownHostsPath(SshAt.MAIN))
        assertEquals(listOf("[example.org]:2222 $key", "example.org $key"), known.readLines())
        // forgetHost returns null and removes only the entry for that port.
        assertEquals(null, ssh.forgetHost("example.org", 2222))
        assertEquals(listOf("example.org $key"), known.readLines())
    }
}
