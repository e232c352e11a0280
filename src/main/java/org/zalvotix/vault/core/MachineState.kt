package org.zalvotix.vault.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * The machine-local state: id, server, optional cached PIN, the device name,
 * and the Ed25519 (`sign`) and X25519 (`box`) private keys.
 *
 * Contains secrets — atomic write, keys left out of toString.
 *
 * file: ~/.config/librevault/machine/machine.json  (override with $XDG_CONFIG_HOME)
 */
class MachineState(
    val id: String,
    val server: String,
    /** The cached PIN; null if none. */
    val pin: String?,
    /** The device's own label. */
    val name: String,
    val keys: MachineKeys,
) {
    /**
     * Only the name appears, so the id, server and PIN stay out of logs as well.
     */
    override fun toString(): String = "MachineState($name)" // keys never printed

    fun toJson(): String = buildJsonObject {
        put("v", 1)
        put("id", id)
        put("server", server)
        // A null PIN leaves the key out entirely; parse reads a missing pin back as null.
        pin?.let { put("pin", it) }
        put("name", name)
        put("sign", BwCrypto.b64(keys.sign.encoded))
        put("box", BwCrypto.b64(keys.box.encoded))
    }.toString()

    class Opened(val state: MachineState?, val wrong: Boolean, val damaged: Boolean)

    companion object {
        /** Tag of the sealed mirror: the machine keys under the vault password. */
        const val SEAL_TAG = "LVMS1"
        const val SEALED = "machine.sealed"

        fun parse(t: String): MachineState? = try {
            val o = Json.parseToJsonElement(t).jsonObject
            // A missing id, server, sign or box throws, and the catch turns that into null. A
            // missing name becomes an empty string.
            MachineState(o["id"]!!.jsonPrimitive.content, o["server"]!!.jsonPrimitive.content,
                o["pin"]?.jsonPrimitive?.contentOrNull, o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                MachineKeys(Ed25519PrivateKeyParameters(BwCrypto.unb64(o["sign"]!!.jsonPrimitive.content), 0),
                    X25519PrivateKeyParameters(BwCrypto.unb64(o["box"]!!.jsonPrimitive.content), 0))
            )
        } catch (e: Exception) {
            null
        }

        // A blank XDG_CONFIG_HOME counts as unset and falls back to home/.config.
        fun dir(home: File = File(System.getProperty("user.home"))): File =
            File(File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: File(home, ".config").path), "librevault/machine")

        // Returns null both when the file is absent and when it does not parse, so callers cannot
        // tell the two apart.
        fun load(dir: File = dir()): MachineState? = File(dir, "machine.json").takeIf { it.isFile }?.let { parse(it.readText()) }

        @Throws(IOException::class)
        fun save(s: MachineState, dir: File = dir()) {
            PrivateFiles.mkdirs(dir)
            PrivateFiles.atomic(File(dir, "machine.json"), s.toJson())
        }

        // Removes the sealed mirror too. Delete results are ignored, so files that are already
        // missing are fine.
        fun forget(dir: File = dir()) {
            File(dir, "machine.json").delete()
            File(dir, SEALED).delete()
        }

        // ---- Sealed mirror -------------------

        fun isSealed(dir: File = dir()): Boolean = File(dir, SEALED).isFile
        fun hasPlain(dir: File = dir()): Boolean = File(dir, "machine.json").isFile

        /** Write the sealed copy under the vault password; the plain file is untouched. */
        @Throws(IOException::class)
        fun saveSealed(s: MachineState, password: String, dir: File = dir()) {
            PrivateFiles.mkdirs(dir)
            val file = s.toJson().toByteArray()
            PrivateFiles.atomic(File(dir, SEALED), Sealed.seal(SEAL_TAG, file, password))
        }

        /** Open the mirror. `wrong` only when the mirror is intact but the
         *  password does not open it; an unreadable or damaged mirror, or one
         *  whose content does not parse, reports `damaged` instead. */
        fun openSealed(password: String, dir: File = dir()): Opened {
            // A missing or unreadable mirror reports damaged, never wrong.
            val text = runCatching { File(dir, SEALED).readText() }.getOrNull() ?: return Opened(null, false, true)
            val r = Sealed.open(SEAL_TAG, text, password)
            val state = r.plain?.let { parse(String(it)) }
            // Plain null and not damaged gives wrong. Plain bytes that fail to parse give damaged
            // with a null state. Success sets neither flag.
            return Opened(state, wrong = r.plain == null && !r.damaged, damaged = r.damaged || (r.plain != null && state == null))
        }

        /** Overwrite the plain file with zeros and remove it. Best effort:
         *  a failed overwrite is ignored and the file is deleted anyway. */
        fun dropPlain(dir: File = dir()) {
            val f = File(dir, "machine.json")
            if (!f.isFile) return
            runCatching {
                // Zeros cover the current length and are synced to the device before the delete
                // below.
                RandomAccessFile(f, "rw").use { raf ->
                    raf.write(ByteArray(raf.length().toInt()))
                    raf.fd.sync()
                }
            }
            f.delete()
        }
    }
}
