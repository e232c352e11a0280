/*
 * Carries a copy's success flag and message, plus address, port and certificate hash.
 */
package org.zalvotix.admin.app

class CopyResult(
    val ok: Boolean,
    val message: String = "",
    val address: String = "",
    val port: Int = 0,
    val certSha256: String = "",
)
