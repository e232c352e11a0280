package org.zalvotix.admin.platform

/** Platforms with no text document picker: picking always yields nulls. */
object NoTextPicker : TextPicker {
    override val available = false
    /**
     * Calls back at once, with both values null.
     */
    override fun pick(then: (String?, String?) -> Unit) = then(null, null)
}
