package org.zalvotix.vault.core

import java.io.File
import java.security.PublicKey
import java.util.Base64

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException

/**
 * The host-side transport over the operator's paired-SSH state — the [BackupLogin]
 * (address, port, user, private key, and the host's pinned keys).
 *
 * Each [run] opens a fresh client; the library owns the crypto, and BouncyCastle is
 * registered as its JCA provider by [SshProviders].
 */
class SshjExec(
    private val login: BackupLogin,
    private val connectMs: Int = 8_000,
) : SshExec {

    init {
        SshProviders.ensure()  // register the canonical BouncyCastle provider before sshj needs it
    }

    /** Base64 of [key]'s SSH wire encoding, for pin-set matching. */
    private fun blob(key: PublicKey): String {
        val parts = Buffer.PlainBuffer().putPublicKey(key).compactData
        return Base64.getEncoder().encodeToString(parts)
    }

    override fun run(command: String, stdin: ByteArray?, timeoutMs: Int): SshResult {
        val ssh = SSHClient()
        var mismatch = false
        val result = try {
            try {
                // Trust ONLY the host's pinned key(s). Any other key is refused here.
                ssh.addHostKeyVerifier(object : HostKeyVerifier {
                    override fun verify(h: String, p: Int, k: PublicKey?): Boolean {
                        val ok = k != null && login.hostKeys.any { pin ->
                            // The pin's second field is matched against the offered key's blob.
                            pin.trim().split(*charArrayOf()).getOrNull(1) == blob(k)
                        }
                        if (!ok) mismatch = true
                        return ok
                    }
                    override fun findExistingAlgorithms(h: String, p: Int): List<String> =
                        login.hostKeys.mapNotNull { it.trim().split(*charArrayOf()).firstOrNull() }
                            .toMutableList()
                })
                ssh.setConnectTimeout(connectMs)
                // Without a read timeout a silently dead channel would block read() forever;
                // the caller chooses the window per operation.
                ssh.setTimeout(timeoutMs)
                ssh.connect(login.address, login.port)

                // sshj authenticates from a KEY FILE, so materialize the key to a private
                // temp file, auth, then delete it.
                val keyFile = File.createTempFile("", "")
                try {
                    keyFile.setReadable(false, false)
                    keyFile.setReadable(true, true)
                    keyFile.writeText(login.privateKey)
                    ssh.authPublickey(login.user, ssh.loadKeys(keyFile.path))
                } finally {
                    keyFile.delete()
                }

                ssh.startSession().use { session ->
                    val cmd = session.exec(command)
                    if (stdin == null) cmd.outputStream.close()
                    else cmd.outputStream.use { it.write(stdin) }
                    val out = cmd.inputStream.readBytes()
                    val err = cmd.errorStream.readBytes().toString(Charsets.UTF_8)
                    cmd.join(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                    SshResult(cmd.exitStatus ?: 255, out, err.take(300))
                }
            } catch (e: Exception) {
                if (mismatch) throw HostKeyMismatch()
                // An auth rejection (sshj's UserAuthException) means this client is not
                // accepted and maps to [BackupRefused]; any other failure stays an IOException.
                if (e is UserAuthException) throw BackupRefused()
                throw if (e is java.io.IOException) e
                      else java.io.IOException(e.message ?: "ssh failed", e)
            }
        } catch (t: Throwable) {
            try { ssh.disconnect() } catch (ignored: Exception) {}
            throw t
        }
        ssh.disconnect()
        return result
    }
}
