package org.zalvotix.admin.ssh

import java.io.ByteArrayOutputStream
import java.util.Base64
import org.zalvotix.admin.platform.Crypto

/**
 * Ed25519 ssh keys made on this device: the public line (`ssh-ed25519 <base64> <comment>`) and
 * the private key as an unencrypted OpenSSH PEM, plus the blob and fingerprint of a public line.
 */
object SshKeys {
    private const val TYPE = "ssh-ed25519"

    /** A fresh keypair whose public line ends in [comment]. */
    fun generate(crypto: Crypto, comment: String): NewSshKey {
        val (seed, pub) = crypto.ed25519Generate()
        return NewSshKey(pem(crypto, seed, pub, comment), line(pub, comment))
    }

    /** A fresh keypair whose comment is made by [label] from the key's own fingerprint. */
    fun generateLabelled(crypto: Crypto, label: (String) -> String): NewSshKey {
        val (seed, pub) = crypto.ed25519Generate()
        val comment = label(fingerprint(crypto, blob(pub)))
        return NewSshKey(pem(crypto, seed, pub, comment), line(pub, comment))
    }

    /** The private key, as an OpenSSH PEM, that the 32-byte [seed] stands for. */
    fun fromSeed(crypto: Crypto, seed: ByteArray, comment: String): String {
        val (priv, pub) = crypto.ed25519FromSeed(seed)
        return pem(crypto, priv, pub, comment)
    }

    /**
     * The key type and decoded blob of an authorized_keys or public line, which may start with
     * options; null when no known key type is followed by a blob of that type.
     */
    fun blobOf(line: String): Pair<String, ByteArray>? {
        val toks = line.trim().split(Regex("\\s+"))
        for ((i, t) in toks.withIndex()) {
            if (!t.startsWith("ssh-") && !t.startsWith("ecdsa-") && !t.startsWith("sk-")) continue
            val b64 = toks.getOrNull(i + 1) ?: return null
            val blob = try { Base64.getDecoder().decode(b64) } catch (e: IllegalArgumentException) { return null }
            if (blob.size < 4) return null
            val len = ((blob[0].toInt() and 0xff) shl 24) or ((blob[1].toInt() and 0xff) shl 16) or
                ((blob[2].toInt() and 0xff) shl 8) or (blob[3].toInt() and 0xff)
            if (len !in 1..(blob.size - 4) || String(blob, 4, len) != t) return null
            return t to blob
        }
        return null
    }

    /** `SHA256:` and the unpadded base64 of the SHA-256 of the key blob, as OpenSSH shows it. */
    fun fingerprint(crypto: Crypto, blob: ByteArray): String =
        "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(crypto.sha256(blob))

    private fun line(pub: ByteArray, comment: String): String =
        "$TYPE ${Base64.getEncoder().encodeToString(blob(pub))}" + if (comment.isBlank()) "" else " $comment"

    private fun blob(pub: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        str(TYPE.toByteArray()); str(pub)
    }.toByteArray()

    private fun pem(crypto: Crypto, seed: ByteArray, pub: ByteArray, comment: String): String {
        val check = crypto.randomBytes(4)
        val priv = ByteArrayOutputStream().apply {
            write(check); write(check)
            str(TYPE.toByteArray()); str(pub); str(seed + pub); str(comment.toByteArray())
            var pad = 1
            while (size() % 8 != 0) write(pad++)
        }.toByteArray()
        val raw = ByteArrayOutputStream().apply {
            write("openssh-key-v1".toByteArray()); write(0)
            str("none".toByteArray()); str("none".toByteArray()); str(ByteArray(0))
            u32(1); str(blob(pub)); str(priv)
        }.toByteArray()
        val body = Base64.getEncoder().encodeToString(raw).chunked(70).joinToString("\n")
        return "-----BEGIN OPENSSH PRIVATE KEY-----\n$body\n-----END OPENSSH PRIVATE KEY-----\n"
    }

    private fun ByteArrayOutputStream.u32(v: Int) {
        write(v ushr 24); write(v ushr 16); write(v ushr 8); write(v)
    }

    private fun ByteArrayOutputStream.str(b: ByteArray) { u32(b.size); write(b) }
}
