package org.zalvotix.admin.ui

/** What the remove dialog says. */
object HzWords {

    /**
     * The name is placed in the text exactly as given.
     */
    fun removeBody(name: String) = "This deletes the copy of $name that is kept at " +
        "the Hetzner Storage Box, with every backup in it. It cannot be undone."
}
