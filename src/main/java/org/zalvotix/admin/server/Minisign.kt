package org.zalvotix.admin.server

import java.util.Locale
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.zalvotix.admin.platform.Crypto

/**
 * Verifies the MiniSign signature on ZalvoTix release files against the
 * release public key that ships inside the app.
 */
@OptIn(ExperimentalEncodingApi::class)
object Minisign {
    /** The ZalvoTix release public key, in minisign's base64 form. */
    const val ZALVOTIX_KEY = "RWRBf8o+a1KSvF08fA3oKrVz/71D60YeF4GO66ntVeJvzAkI57sjgM1S"
    const val ZALVOTIX_KEY_ID = "BC92526B3ECA7F41"

    sealed class Result {
        class Good(val keyId: String, val trustedComment: String) : Result()
        class Bad(val why: String) : Result()
    }

    /** Key id bytes are little-endian; shown as uppercase hex, most significant first. */
    private fun hexId(b: ByteArray): String =
        b.reversed().joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0').uppercase(Locale.ROOT) }

    /**
     * @param file the exact bytes that were downloaded
     * @param signature the full text of the .minisig file
     * @param pubKey defaults to the ZalvoTix release key
     */
    fun verify(crypto: Crypto, file: ByteArray, signature: String, pubKey: String = ZALVOTIX_KEY): Result {
        val key = try { Base64.decode(pubKey.trim()) } catch (e: Exception) { return Result.Bad("The public key is not valid.") }
        // The key line is "Ed" + 8-byte key id + 32-byte Ed25519 key = 42 bytes.
        if (key.size != 42 || key[0] != 'E'.code.toByte() || key[1] != 'd'.code.toByte()) {
            return Result.Bad("The public key is not valid.")
        }

        // Stripping a trailing carriage return lets files saved with Windows line endings parse
        // the same way.
        val lines = signature.lineSequence().map { it.trimEnd('\r') }.toList()
        // Expected lines are the untrusted comment, signature, trusted comment and global
        // signature. The first is never read.
        if (lines.size < 4) return Result.Bad("The signature file is incomplete.")

        // The signature data: method (2 bytes) + key id (8) + signature (64) = 74 bytes.
        val sig = try { Base64.decode(lines[1].trim()) } catch (e: Exception) { return Result.Bad("The signature file is damaged.") }
        if (sig.size != 74) return Result.Bad("The signature file is damaged.")

        val method = sig.copyOfRange(0, 2).decodeToString()
        if (method != "Ed" && method != "ED") return Result.Bad("The signature uses a method this app does not know.")
        // The key id in the signature must equal the one in the public key, so a signature from
        // another key is rejected before any Ed25519 check.
        if (!sig.copyOfRange(2, 10).contentEquals(key.copyOfRange(2, 10))) {
            return Result.Bad("The file was signed with a different key than ZalvoTix's release key.")
        }
        val signatureBytes = sig.copyOfRange(10, 74)
        val publicKey = key.copyOfRange(10, 42)

        // "ED" means the signature was made over the BLAKE2b-512 hash of the
        // file rather than the file itself.
        val signedData = if (method == "ED") crypto.blake2b512(file) else file
        if (!crypto.ed25519Verify(publicKey, signedData, signatureBytes)) {
            return Result.Bad("The signature does not match the file. It may have been changed.")
        }

        // The trusted comment is signed too, so it cannot be altered either.
        if (!lines[2].startsWith("trusted comment: ")) return Result.Bad("The signature file is damaged.")
        val comment = lines[2].removePrefix("trusted comment: ")
        val globalSig = try { Base64.decode(lines[3].trim()) } catch (e: Exception) { return Result.Bad("The signature file is damaged.") }
        // The global signature covers the 64 signature bytes followed by the comment, which ties
        // the comment to this file's signature. The comment is not trimmed because its exact bytes
        // were signed.
        val commentSigned = signatureBytes + comment.encodeToByteArray()
        if (!crypto.ed25519Verify(publicKey, commentSigned, globalSig)) {
            return Result.Bad("The signature's comment was changed.")
        }

        // This id is read from the public key, and the check above makes it equal to the
        // signature's id.
        return Result.Good(keyId = hexId(key.copyOfRange(2, 10)), trustedComment = comment)
    }
}
