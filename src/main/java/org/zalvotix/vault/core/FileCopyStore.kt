package org.zalvotix.vault.core

import java.io.File

/** Each server's device copy as a private file in [dir], `copy-<id>.json`; in memory only
 *  without a directory. */
class FileCopyStore(private val dir: File? = null) : CopyStore {
    private val memory = HashMap<String, String>()

    private fun fileOf(serverId: String): File? =
        dir?.let { File(it, "copy-" + serverId.filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }.take(80) + ".json") }

    override fun read(serverId: String): String? {
        val f = fileOf(serverId) ?: return memory[serverId]
        return try { f.takeIf { it.isFile }?.readText() } catch (e: Exception) { null }
    }

    override fun write(serverId: String, text: String) {
        val f = fileOf(serverId) ?: run { memory[serverId] = text; return }
        PrivateFiles.mkdirs(dir)
        PrivateFiles.atomic(f, text)
    }

    override fun delete(serverId: String) {
        val f = fileOf(serverId) ?: run { memory.remove(serverId); return }
        f.delete()
    }
}
