package org.zalvotix.vault.ui

/** The approval dialog's words — what a yes grants, named by the task that asks. */
object KeyWords {
    fun title(name: String) = "Let ZalvoTix use your key for $name?"

    fun body(name: String, task: String): String {
        // "to back up files." becomes "back up files". A leading capital is lowered only when the
        // second letter is lower case, so "SSH setup" stays as typed. The default task text adds
        // no clause.
        val doing = task.trim().trimEnd('.').removePrefix("to ").trim()
            .takeIf { it.isNotBlank() && !it.equals("A task in the ZalvoTix app", ignoreCase = true) }
            ?.let { if (it.length > 1 && it[1].isLowerCase()) it.replaceFirstChar { c -> c.lowercaseChar() } else it }
        return "The ZalvoTix app on this device wants to log in to $name" +
            (doing?.let { " to $it" } ?: "") + "."
    }
}
