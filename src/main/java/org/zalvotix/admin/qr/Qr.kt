package org.zalvotix.admin.qr

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** QR codes, encoded by ZXing: the modules only; drawing is the screen's. */
object Qr {
    /** How much of the code may be lost and still read: about 7, 15, 25 and 30 percent. */
    enum class Ecc(internal val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H)
    }

    /** A square of [size] × [size] modules, without the quiet zone. */
    class Code internal constructor(val size: Int, private val cells: BooleanArray) {
        /** Whether the module at column [x], row [y] is dark. */
        fun dark(x: Int, y: Int): Boolean = cells[y * size + x]
    }

    /** [data] as it is, byte for byte. Throws when it is too long for any QR code. */
    fun encode(data: ByteArray, ecc: Ecc = Ecc.M): Code =
        encodeLatin1(String(data, Charsets.ISO_8859_1), ecc)

    /** [text] in ISO-8859-1, the QR code's own byte charset (so no charset marker is written). */
    fun encodeLatin1(text: String, ecc: Ecc = Ecc.M): Code {
        val m = Encoder.encode(text, ecc.level).matrix
        val n = m.width
        return Code(n, BooleanArray(n * n) { m.get(it % n, it / n).toInt() == 1 })
    }
}
