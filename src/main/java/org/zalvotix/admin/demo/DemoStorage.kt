package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Storage

/** Holds demo servers in memory only — nothing of the runner's is written. */
class DemoStorage(var text: String?) : Storage {
    override val location: String = "In memory (demo)"
    override fun load(): String? = text
    /**
     * A save replaces the held text and lasts only as long as this object.
     */
    override fun save(text: String) { this.text = text }
}
