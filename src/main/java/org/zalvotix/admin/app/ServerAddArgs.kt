/*
 * Bundles an address with optional settings; unset values default to user root, port 22 and
 * trustHostKey false.
 */
package org.zalvotix.admin.app

class ServerAddArgs(
    val address: String,
    val name: String? = null,
    val user: String = "root",
    val port: Int = 22,
    val key: String? = null,
    val domain: String? = null,
    val dns: String? = null,
    val backup: String? = null,
    val trustHostKey: Boolean = false,
    val waitCert: String? = null,
)
