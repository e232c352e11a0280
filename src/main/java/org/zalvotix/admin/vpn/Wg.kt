package org.zalvotix.admin.vpn

import kotlin.io.encoding.Base64

import org.zalvotix.admin.platform.Crypto

/** WireGuard key handling. WireGuard keys are Curve25519, i.e. a 32-byte secret and a 32-byte public key —
 *  both standard base64 on the wire, i.e. `Base64.Default`. */
object Wg {

    /** Generate a fresh private key from [Crypto.randomBytes], clamped, and its X25519 public key. */
    fun generate(crypto: Crypto): WgKeys {
        val prv = crypto.randomBytes(32)
        prv[0] = (prv[0].toInt() and 0xf8).toByte()      // clear the 3 low bits
        prv[31] = ((prv[31].toInt() and 0x7f) or 0x40).toByte() // clear bit 255, set bit 254
        return WgKeys(Base64.Default.encode(prv), Base64.Default.encode(crypto.x25519Public(prv)))
    }

    /** The public key of a private key, or null if it isn't a 32-byte base64 key. */
    fun publicOf(crypto: Crypto, privateKey: String): String? = try {
        val prv = Base64.Default.decode(privateKey)
        if (prv.size != 32) null else Base64.Default.encode(crypto.x25519Public(prv))
    } catch (_: Exception) { null }

    /** Does `k` LOOK like a WireGuard key: 44 chars ending `=`, and decoding to 32 bytes. */
    fun validKey(k: String): Boolean =
        k.length == 44 && k.endsWith("=") && try { Base64.Default.decode(k).size == 32 } catch (_: Exception) { false }

    fun validName(n: String) = Regex("").matches(n)

    /** A device name from a free-typed label: lowercased, apostrophes dropped, anything but [a-z0-9._] → '-',
     *  runs of '-' collapsed, capped at 32; "device" if nothing is left. */
    fun nameFrom(text: String): String {
        val n = text.lowercase().replace("'", "").replace("", "")
            .map { if (it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_') it else '-' }
            .joinToString("").replace(Regex("-+"), "-").take(32)
        return n.ifEmpty { "device" }
    }
}
