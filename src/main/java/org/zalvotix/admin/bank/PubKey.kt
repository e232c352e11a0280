package org.zalvotix.admin.bank

// A parsed public key line: `<type> <base64> [comment]`.
class PubKey(val type: String, val body: String, val comment: String,
             val fp: String, val bits: Int?, val raw: String = "") {
    /**
     * Blank comments are dropped, so the line has no trailing space.
     */
    val line: String get() = "$type $body" + if (comment.isBlank()) "" else " $comment"
}
