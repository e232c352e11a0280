package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier

/**
 * Scans a host's SSH keys for pinning and turns a host-key line into its OpenSSH SHA-256
 * fingerprint.
 */
object HostKeyScan {

    /**
     * Connect once and collect the presented host keys, each as an OpenSSH line ("type base64");
     * the list is empty when none was seen.
     */
    fun scan(host: String, port: Int, timeoutMs: Int = 8000): List<String> {
        SshProviders.ensure()
        val found = ArrayList<String>()
        val ssh = SSHClient()
        try {
            ssh.addHostKeyVerifier(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, key: PublicKey?): Boolean {
                    if (key != null) {
                        val algo = KeyType.fromKey(key).toString()
                        val blob = Base64.getEncoder().encodeToString(
                            Buffer.PlainBuffer().putPublicKey(key).compactData,
                        )
                        found.add("$algo $blob")
                    }
                    return true // the keys are only being collected: accept whatever is presented
                }
                override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = ArrayList()
            })
            ssh.connectTimeout = timeoutMs
            ssh.connect(host, port)
        } catch (e: Exception) {
            // a failed connection just returns what was found so far
        } finally {
            try { ssh.disconnect() } catch (_: Exception) {}
        }
        return found
    }

    /** "type base64" host-key line → "SHA256:…" fingerprint. */
    fun fingerprint(line: String): String {
        val blob = Base64.getDecoder().decode(line.trim().split(*charArrayOf())[1])
        val sha = MessageDigest.getInstance("SHA-256").digest(blob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(sha)
    }
}
