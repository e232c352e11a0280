package org.zalvotix.admin.platform

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Android file access for plain paths and content:// URIs.
 *
 * The pickers are plugged in through [askSave] and [askOpen]; while either is
 * unset the file support is reported as unavailable, and an unset picker
 * answers with null.
 */
class AndroidFiles(private val context: Context) : Files {
    override val available get() = askSave != null && askOpen != null

    var askSave: ((name: String, done: (String?) -> Unit) -> Unit)? = null
    var askOpen: ((done: (String?) -> Unit) -> Unit)? = null

    override fun pickSave(suggested: String): String? = null  // unsupported on Android
    override fun pickOpen(): String? = null

    override fun pickSave(suggested: String, then: (String?) -> Unit) {
        // The elvis branch runs only when askSave is null, because a non-null invoke returns Unit
        // and the callback is left to the picker.
        askSave?.invoke(suggested, then) ?: then(null)
    }

    override fun pickOpen(then: (String?) -> Unit) {
        askOpen?.invoke(then) ?: then(null)
    }

    override fun label(path: String): String {
        if (!path.startsWith("content://")) return path.substringAfterLast('/')
        // Plain paths keep the text after the last slash, so "/a/b/notes.txt" gives "notes.txt"; a
        // query exception, an empty cursor or a blank name gives "the file".
        return runCatching {
            context.contentResolver.query(
                Uri.parse(path), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "the file"
    }

    override fun read(path: String): String {
        // Plain paths are read whole, without the size cap applied to URIs.
        if (!path.startsWith("content://")) return java.io.File(path).readText()
        val input = context.contentResolver.openInputStream(Uri.parse(path))
            ?: throw IOException("Couldn't open that file.")
        return input.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = it.read(buf)
                // A read result of 0 also ends the loop, as well as -1 at end of stream.
                if (n <= 0) break
                out.write(buf, 0, n)
                // The check runs after each write, so the buffer can pass 8,000,000 bytes by up to
                // one buffer length before this throws.
                if (out.size() > 8_000_000) throw IOException("That file is too big.")
            }
            // The bytes are decoded as UTF-8.
            out.toByteArray().decodeToString()
        }
    }

    override fun write(path: String, text: String) {
        if (!path.startsWith("content://")) {
            java.io.File(path).writeText(text)
            return
        }
        // Mode "wt" truncates, so a shorter text leaves no old bytes behind it.
        val output = context.contentResolver.openOutputStream(Uri.parse(path), "wt")
            ?: throw IOException("Couldn't write that file.")
        output.use { it.write(text.encodeToByteArray()) }
    }
}
