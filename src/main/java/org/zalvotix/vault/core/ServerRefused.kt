package org.zalvotix.vault.core

/** The server refused a request: its status code and the message it sent. */
class ServerRefused(val code: Int, msg: String) : Exception(msg) {
    /** True for a 403 whose message carries "readOnly":true, spaces ignored. */
    val readOnly get() = code == 403 && message.orEmpty().replace(" ", "").contains("\"readOnly\":true")
}
