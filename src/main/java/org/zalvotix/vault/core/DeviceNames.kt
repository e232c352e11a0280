package org.zalvotix.vault.core

import java.io.File

/** The names given on this device to other devices' keys, by key fingerprint. Kept in [file],
 *  one "fingerprint<TAB>name" a line; in memory only without one. */
class DeviceNames(private val file: File? = null) {
    private val names = LinkedHashMap<String, String>().apply {
        runCatching {
            file?.takeIf { it.isFile }?.readLines()?.forEach { line ->
                val fp = line.substringBefore('\t')
                val name = line.substringAfter('\t', "")
                if (fp.isNotBlank() && name.isNotBlank()) put(fp, name)
            }
        }
    }

    @Synchronized operator fun get(fingerprint: String): String? = names[fingerprint]

    /** Names the key; a blank name drops the name. */
    @Synchronized fun set(fingerprint: String, name: String) {
        val clean = name.replace(Regex("[\\t\\r\\n]"), " ").trim()
        if (clean.isEmpty()) names.remove(fingerprint) else names[fingerprint] = clean
        file?.let { f -> PrivateFiles.atomic(f, names.entries.joinToString("") { "${it.key}\t${it.value}\n" }) }
    }
}
