package org.zalvotix.vault.core

import java.io.File

/**
 * The Keyring's sealed text in a private file. [place] is the file itself, or the app's data
 * directory (a name without an extension), where the file is `connector.lvconn`. Versions set aside sit beside it, as
 * `<file>.<stamp>`. [say] hears of a version that could not be set aside.
 */
class FileConnectorStore(place: File, private val say: (String) -> Unit = {}) : ConnectorStore {
    val file: File = if (place.isDirectory || place.extension.isEmpty()) File(place, NAME) else place

    override fun read(): String? = try {
        file.takeIf { it.isFile }?.readText()
    } catch (e: Exception) {
        null
    }

    override fun write(text: String) {
        PrivateFiles.mkdirs(file.parentFile)
        PrivateFiles.atomic(file, text)
    }

    override fun keepAside(stamp: String, text: String): Boolean {
        if (!stamp.matches(Regex("[A-Za-z0-9._-]{1,64}"))) return false
        return try {
            PrivateFiles.atomic(File(file.path + "." + stamp), text)
            true
        } catch (e: Exception) {
            say("The Keyring as it was could not be kept aside.")
            false
        }
    }

    /** Each version set aside: its stamp and its text, by stamp. */
    override fun asides(): List<Pair<String, String>> {
        val prefix = file.name + "."
        return (file.parentFile?.listFiles() ?: return emptyList())
            .filter { it.isFile && it.name.startsWith(prefix) && !it.name.endsWith(".tmp") }
            .mapNotNull { f -> runCatching { f.name.removePrefix(prefix) to f.readText() }.getOrNull() }
            .sortedBy { it.first }
    }

    companion object {
        const val NAME = "connector.lvconn"
    }
}
