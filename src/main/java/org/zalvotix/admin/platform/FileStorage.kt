/*
 * Keeps one text document in a single file and writes it through a sibling .tmp file followed by a
 * rename.
 */
package org.zalvotix.admin.platform

import java.io.File

/** Storage em disco. Escrita via .tmp + rename (não corrompe). */
class FileStorage(private val file: File) : Storage {
    /**
     * This is the empty string when the path has no parent.
     */
    override val location: String get() = file.parent ?: ""
    override fun load(): String? =
        if (file.isFile) file.readText() else null
    override fun save(text: String) {
        // A path without a parent throws here, before anything is written.
        file.parentFile!!.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        tmp.renameTo(file)
    }
}
