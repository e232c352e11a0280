package org.zalvotix.vault.core

/**
 * In-memory connector store. Versions kept aside are held one per stamp
 * and listed sorted by stamp.
 */
class MemoryConnectorStore(var text: String? = null) : ConnectorStore {
    override fun read() = text

    override fun write(text: String) {
        this.text = text
    }

    private val kept = ArrayList<Pair<String, String>>()

    override fun keepAside(stamp: String, text: String): Boolean {
        // Dropping any entry with the same stamp first keeps one version per stamp, so a repeat
        // replaces the older text.
        kept.removeAll { it.first == stamp }
        kept += stamp to text
        return true
    }

    /**
     * Stamps sort as strings, so the order is lexical.
     */
    override fun asides(): List<Pair<String, String>> = kept.sortedBy { it.first }
}
