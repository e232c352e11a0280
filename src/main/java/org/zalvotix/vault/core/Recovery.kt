package org.zalvotix.vault.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Recovery key. Random bytes, written as a grouped code, shown as text and a QR. Wraps a data
 *  key under a key derived from the recovery key, so the recovery key can open it. */
object Recovery {

    const val BYTES = 20

    /** High-entropy random bytes. */
    fun make(): ByteArray = BwCrypto.random(BYTES)

    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** 20 bytes as base32 over [ALPHABET], 5 bits at once, no padding, so the 160 bits map
     *  exactly onto 32 characters. Grouped into fours with dashes for reading. */
    fun format(key: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0L
        var bits = 0
        for (b in key) {
            buffer = (buffer shl 8) or (b.toLong() and 0xFF)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHABET[((buffer shr (bits - 5)) and 31).toInt()])
                bits -= 5
            }
            buffer = buffer and ((1L shl bits) - 1)
        }
        return sb.toString().chunked(4).joinToString("-")
    }

    /** A code as written down or scanned, back to the key bytes. Tolerant of spacing, dashes,
     *  case and a scanned `librevault-recovery:` face, refusing the wrong length or alphabet. */
    fun parse(text: String): ByteArray? {
        val clean = text.trim().removePrefix("librevault-recovery:").uppercase()
            .filter { it != '-' && !it.isWhitespace() }
        if (clean.length != 32 || clean.any { it !in ALPHABET }) return null
        val out = ByteArray(BYTES)
        var buffer = 0L
        var bits = 0
        var n = 0
        for (c in clean) {
            buffer = (buffer shl 5) or ALPHABET.indexOf(c).toLong()
            bits += 5
            if (bits >= 8) {
                out[n++] = ((buffer shr (bits - 8)) and 0xFF).toByte()
                bits -= 8
                buffer = buffer and ((1L shl bits) - 1)
            }
        }
        return out
    }

    /** Prefix of the QR face; the QR carries this followed by the formatted code. */
    const val QR_PREFIX = "librevault-recovery:"

    /** Wrap key derived from the recovery key (HMAC-SHA256). */
    private fun wrapKey(key: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec("librevault-recovery-v1".toByteArray(Charsets.UTF_8), "HmacSHA256"))
            doFinal(key)
        }

    /** Fixed AAD for the wrap, namespacing it under the app. */
    private val WRAP_AAD = "LVREC1".toByteArray(Charsets.UTF_8)

    /** Wrap the data key with AES-GCM under the wrap key; returns the IV and ciphertext in base64,
     *  joined by a dot. */
    fun wrap(key: ByteArray, dataKey: ByteArray): String {
        val iv = BwCrypto.random(12)
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapKey(key), "AES"), GCMParameterSpec(128, iv))
            updateAAD(WRAP_AAD)
            doFinal(dataKey)
        }
        return "${BwCrypto.b64(iv)}.${BwCrypto.b64(ct)}"
    }

    /** Recover the data key, failing on a wrong recovery key (auth tag). */
    fun unwrap(key: ByteArray, wrap: String): ByteArray {
        val (iv, ct) = wrap.split(*charArrayOf()).let { BwCrypto.unb64(it[0]) to BwCrypto.unb64(it[1]) }
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(wrapKey(key), "AES"), GCMParameterSpec(128, iv))
            updateAAD(WRAP_AAD)
            doFinal(ct)
        }
    }

    /** The printable sheet, as a one-file page (HTML). The key is set large in a monospaced face,
     *  grouped by fours, dated, with the plain words of what it is for. Self-contained: no
     *  network, no scripts beyond the print dialog. */
    fun sheetHtml(formatted: String, made: String, autoPrint: Boolean = false): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LibreVault recovery key</title></head>" +
        "<body style=\"font-family:sans-serif;max-width:34em;margin:2em auto\"><h1>LibreVault recovery key</h1>" +
        "<p>Made on $made.</p><p style=\"font-family:monospace;font-size:1.6em;letter-spacing:.05em\">" +
        formatted.replace("-", "&#8209;") +
        "</p><p>If you forget your Keyring password, this key opens your LibreVault Keyring and lets you choose a new password.</p>" +
        "<p><b>Keep this somewhere safe, away from this computer.</b> Anyone who has it and your Keyring file can open your Keyring. If you make a new recovery key, this one stops working.</p>" +
        (if (autoPrint) "<script>window.print()</script>" else "") + "</body></html>"

    /** The same message as plain text. */
    fun sheetText(formatted: String, made: String): String = """LibreVault recovery key
Made on $made

$formatted

If you forget your Keyring password, this key opens your LibreVault Keyring and lets you choose a new password.
Keep this somewhere safe, away from this computer. Anyone who has it and your Keyring file can open your Keyring.
If you make a new recovery key, this one stops working.
"""

    /** A QR of the `librevault-recovery:`-prefixed code, as PNG bytes, built with ZXing and a
     *  self-contained PNG encoder (no platform graphics API). [scale] is pixels per module. */
    fun qrPng(formatted: String, scale: Int = 8): ByteArray {
        val matrix = QRCodeWriter().encode("$QR_PREFIX$formatted", BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 4))
        val width = matrix.width * scale
        val height = matrix.height * scale
        fun gray(x: Int, y: Int) = if (matrix.get(x / scale, y / scale)) 0 else 255
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) { raw.write(0); for (x in 0 until width) raw.write(gray(x, y)) }
        return png(width, height, raw.toByteArray())
    }

    /** Minimal single-IDAT PNG from filtered scanlines. */
    private fun png(w: Int, h: Int, scanlines: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        fun chunk(type: String, data: ByteArray) {
            out.write(data.size.pngInt32())
            val td = type.toByteArray(Charsets.UTF_8) + data
            out.write(td)
            out.write(CRC32().apply { update(td) }.value.toInt().pngInt32())
        }
        chunk("", w.pngInt32() + h.pngInt32() + byteArrayOf())
        val deflated = ByteArrayOutputStream()
        Deflater().apply { setInput(scanlines); finish() }.let { d ->
            val buf = ByteArray(8192)
            while (!d.finished()) deflated.write(buf, 0, d.deflate(buf))
            d.end()
        }
        chunk("IDAT", deflated.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun Int.pngInt32(): ByteArray = byteArrayOf(
        (this ushr 24).toByte(), (this ushr 16).toByte(), (this ushr 8).toByte(), this.toByte())
}
