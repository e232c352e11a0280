package org.zalvotix.vault.ui

import java.io.File
import java.time.LocalDateTime

import org.zalvotix.vault.core.PrivateFiles

/**
 * Ring log of the browser protocol: keeps the last 200 lines, each with a
 * timestamp. Nothing is written while [file] is null.
 */
object BrowserTrace {
    @Volatile var file: File? = null

    @Synchronized fun add(line: String) {
        val f = file ?: return
        runCatching {
            // Keeps 199 old lines so that with the new one the file holds at most 200.
            val old = if (f.isFile) f.readLines().takeLast(199) else emptyList()
            // Line breaks become spaces so each entry stays one line, cut to 1500 characters.
            val line1 = "${LocalDateTime.now().withNano(0)} ${line.replace(Regex("[\\r\\n]"), " ").take(1500)}"
            PrivateFiles.atomic(
                f, (old + line1).joinToString("\n", postfix = "\n"),
            )
        }
    }
}
