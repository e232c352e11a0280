package org.zalvotix.vault.core

import java.io.File

/** The names given on this device to other devices' keys, by key fingerprint. Kept in [file],
 *  one "fingerprint<TAB>name" a line; in memory only without one. */
class DeviceNames(private val file: File? = null) {
    /** Set when the file could not be read at start; it is read again before the next write. */
    private var unread = false
    private val names = LinkedHashMap<String, String>().apply {
        unread = !runCatching {
            file?.takeIf { it.isFile }?.readLines()?.forEach { line ->
                val fp = line.substringBefore('\t')
                val name = line.substringAfter('\t', "")
                if (fp.isNotBlank() && name.isNotBlank()) put(fp, name)
            }
        }.isSuccess
    }

    @Synchronized operator fun get(fingerprint: String): String? = names[fingerprint]

    /** Names the key; a blank name drops the name. */
    @Synchronized fun set(fingerprint: String, name: String) {
        // Names still in a file that failed to read are kept; the file is not written until it reads.
        if (unread) DeviceNames(file).takeUnless { it.unread }?.let { it.names.forEach { (k, v) -> names.putIfAbsent(k, v) }; unread = false }
        val clean = name.replace(Regex("[\\t\\r\\n]"), " ").trim()
        if (clean.isEmpty()) names.remove(fingerprint) else names[fingerprint] = clean
        if (!unread) file?.let { f -> PrivateFiles.atomic(f, names.entries.joinToString("") { "${it.key}\t${it.value}\n" }) }
    }
}
