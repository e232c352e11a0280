package org.zalvotix.vault.core

/** An HTTP reply: its status code and body. */
class Reply(
    val code: Int,
    val body: String,
) {
    val ok: Boolean get() = code in 200..299
}
