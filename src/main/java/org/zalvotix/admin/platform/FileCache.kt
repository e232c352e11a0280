/*
 * Stores named text entries as files in one directory. Any read or write failure is swallowed, so
 * an absent or unreadable entry reads as null and a failed write is dropped.
 */
package org.zalvotix.admin.platform

import java.io.File

/** Cache em disco. */
class FileCache(private val dir: File) : Cache {
    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * so "a/b:c" is stored as "a_b_c". Distinct names such as "a/b" and "a:b" therefore share one
     * file.
     */
    private fun file(name: String): File =
        File(dir, name.replace(Regex("[^A-Za-z0-9._-]"), "_"))  // bloqueia path/coluna
    override fun read(name: String): String? =
        runCatching { file(name).takeIf { it.isFile }?.readText() }.getOrNull()
    override fun write(name: String, text: String) {
        runCatching {
            dir.mkdirs(); val f = file(name); val tmp = File(dir, f.name + ".tmp")
            tmp.writeText(text); tmp.renameTo(f)
        }
    }
}
