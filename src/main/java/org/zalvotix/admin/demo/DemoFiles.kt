package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Files

/** Demo [Files]: there is nothing to export to and nothing to import from. */
object DemoFiles : Files {
    /**
     * Throws IllegalStateException, unlike write, which silently drops the text.
     */
    override fun read(path: String): String = error("Demo mode reads no files")
    override fun write(path: String, text: String) {}
    override fun pickOpen(): String? = null
    override fun pickSave(suggested: String): String? = null
}
