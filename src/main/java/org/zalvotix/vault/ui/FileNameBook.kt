package org.zalvotix.vault.ui

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import org.zalvotix.vault.core.NameBook

/**
 * A [NameBook] kept in one file: one "email<TAB>name" line per entry, read
 * at start and written whole after every change.
 */
class FileNameBook(private val file: File) : NameBook() {

    /**
     * This keeps every entry so the whole file can be rewritten after each change.
     */
    private val kept = ConcurrentHashMap<String, String>()

    /** Set when the file could not be read at start; it is read again before the next write. */
    private var unread = false

    init {
        try {
            fileEntries().forEach { (email, name) ->
                kept[email] = name
                super.put(email, name)
            }
        } catch (_: Throwable) {
            // A file that cannot be read leaves the book empty until the next change reads it again.
            unread = true
        }
    }

    /** The file's (email, name) entries, none when there is no file. */
    private fun fileEntries(): List<Pair<String, String>> =
        if (!file.isFile) emptyList() else file.readLines().mapNotNull { line ->
            // Lines without a tab are skipped. The split limit of 2 keeps any later tabs inside
            // the name.
            line.split('\t', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }

    @Throws(IOException::class)
    @Synchronized override fun put(email: String, name: String) {
        // Control characters would break the line format of the file.
        val who = email.lowercase().filterNot { it.isISOControl() }
        val call = name.filterNot { it.isISOControl() }.trim()
        // An unchanged entry skips the file write.
        if (kept[who] == call) return
        kept[who] = call
        super.put(who, call)
        try {
            if (unread) {
                // Entries still in the file are kept; newer ones in memory win.
                fileEntries().toMap().forEach { (k, v) -> if (kept.putIfAbsent(k, v) == null) super.put(k, v) }
                unread = false
            }
            file.parentFile?.mkdirs()
            // Sorting by email keeps the file's line order fixed, whatever the map's order.
            file.writeText(kept.entries.sortedBy { it.key }
                .joinToString("") { "${it.key}\t${it.value}\n" })
        } catch (_: Throwable) {
            // The name stays in memory even when the file cannot be written.
        }
    }
}
