package org.zalvotix.admin.ui

/** What the remove dialog says. */
object HzWords {

    /**
     * The name is placed in the text exactly as given.
     */
    fun removeBody(name: String) = "This deletes the copy of $name that is kept at " +
        "the Hetzner Storage Box, with every backup in it. It cannot be undone."

    /** Where [name]'s copy went. */
    fun movedWords(name: String, movedTo: String?) = "$name is copied to ${movedTo ?: "the Storage Box"}."

    /** The copy button of [name]. */
    fun copyLabel(name: String) = if (name == "this-server") "Copy this server" else "Copy $name"
}
