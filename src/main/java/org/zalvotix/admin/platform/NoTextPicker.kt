package org.zalvotix.admin.platform

/** Platforms with no text document picker: picking yields no file. */
object NoTextPicker : TextPicker {
    override val available = false
    /**
     * Never calls back, since no file is ever picked.
     */
    override fun pick(then: (name: String, text: String) -> Unit) {}
}
