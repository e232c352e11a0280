package org.zalvotix.vault.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest
import java.util.Base64

/**
 * A small file kept inside a note. The note is plain text: short identifying header lines,
 * then the file's own text, or its bytes in base64 in one block.
 */
class FileNote(val file: String, val size: Int, val text: String) {

    /** What [parse] hands back: the kept bytes with the size and SHA-256 recorded for them. */
    class Kept(val file: String, val size: Int, val sha256: String, val bytes: ByteArray) {
        /** True when these bytes are the whole of what was kept (size and SHA-256 both). */
        fun matches(): Boolean =
            bytes.size == size &&
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "".format(it) } == sha256.lowercase()
    }

    companion object {

        const val BEGIN = ""
        const val END = "-----END FILE-----"

        const val MAX_NOTE = 7000
        val MAX_BYTES = 4950

        /**
         * Make the note for one file, or null when the note would be longer than [MAX_NOTE].
         * The bytes are kept as the file's own text when the file reads as text, and as
         * MIME base64 in lines of 76 characters otherwise.
         */
        fun make(file: String, bytes: ByteArray): FileNote? {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "".format(it) }
            val text = isText(bytes)
            val body = if (text) {
                // drop one trailing line end; the recorded size tells whether it was there
                String(bytes, Charsets.UTF_8).removeSuffix("\n")
            } else {
                Base64.getMimeEncoder(76, byteArrayOf('\n'.code.toByte())).encodeToString(bytes)
            }
            val home = if (text) "copy the lines between BEGIN and END into $file (add a line end at the end if the size is one more)"
            else "copy the lines between BEGIN and END into $file.b64, then: base64 -d " + file + "" + file
            val note = "LibreVault file: $file\n" +
                "Size: ${bytes.size} bytes\n" +
                "SHA-256: $digest\n" +
                "Kept as: ${if (text) "text" else "base64"}\n" +
                "To restore: $home, then check it with: sha256sum $file\n" +
                "-----BEGIN FILE-----" + "\n" + body + "\n" + END
            return if (note.length > MAX_NOTE) null else FileNote(file, bytes.size, note)
        }

        /**
         * Read back what [make] kept, or null when the note does not hold a file this way.
         * Throws IllegalArgumentException when a base64 body cannot be decoded.
         */
        fun parse(note: String): Kept? {
            val lines = note.split("\n")
            val name = lines.firstOrNull()?.takeIf { it.startsWith("LibreVault file: ") } ?: return null
            fun field(k: String): String? =
                lines.firstOrNull { it.startsWith("$k: ") }?.substringAfter(": ")?.trim()
            val size = field("Size")?.removeSuffix(" bytes")?.trim()?.toIntOrNull() ?: return null
            val sha = field("SHA-256")?.takeIf { it.matches(Regex("")) } ?: return null
            val kind = field("Kept as") ?: return null
            val a = lines.indexOf(BEGIN)
            val z = lines.lastIndexOf(END)
            if (a < 0 || z < a) return null
            val body = lines.subList(a + 1, z).joinToString("\n")
            val bytes = when (kind) {
                "text" -> body.toByteArray(Charsets.UTF_8).let { if (it.size + 1 == size) it + '\n'.code.toByte() else it }
                "base64" -> try {
                    Base64.getMimeDecoder().decode(body)
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("The kept file's text is damaged.")
                }
                else -> return null
            }
            return Kept(name.removePrefix("LibreVault file: "), size, sha, bytes)
        }

        /** True when the bytes are UTF-8 without control characters other than line ends and tabs. */
        fun isText(b: ByteArray): Boolean {
            val s = try {
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(b)).toString()
            } catch (e: CharacterCodingException) {
                return false
            }
            for (c in s) if (c.code < 32 && c !in "\n\r\t" || c.code == 127) return false
            if (s.contains(BEGIN) || s.contains(END)) return false
            return true
        }
    }
}
