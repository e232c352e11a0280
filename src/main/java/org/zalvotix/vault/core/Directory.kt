package org.zalvotix.vault.core

/** The people directory of one server: who [find] (a name) or [emails] are, and who "me" is. */
fun interface Directory {
    fun ask(find: String, emails: List<String>): DirectoryAnswer

    companion object {
        /** No directory: never reached. */
        val NONE = Directory { _, _ -> DirectoryAnswer(false, why = "No people directory is linked.") }
    }
}
