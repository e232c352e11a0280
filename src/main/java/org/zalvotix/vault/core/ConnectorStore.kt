package org.zalvotix.vault.core

/** Where the connector's stored text lives. */
interface ConnectorStore {
    /**
     * Stores that don't override keepAside keep nothing aside, so callers must check its result
     * before relying on an aside.
     */
    fun read(): String?
    fun write(text: String)

    /**
     * Set [text] aside under [stamp]. Returns true when the store did so.
     * Default does not move anything.
     */
    fun keepAside(stamp: String, text: String): Boolean = false

    /**
     * The entries [keepAside] has set aside, each as the stamp it was set
     * aside under and a second string from the store. Default knows of none.
     */
    fun asides(): List<Pair<String, String>> = emptyList()
}
