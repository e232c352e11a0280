/*
 * A listening port identified as proto/port, with its bound addresses and optional process name.
 */
package org.zalvotix.admin.health

class PlainPort(val proto: String, val port: Int, val addresses: List<String>, val process: String?) {
    val id: String get() = "$proto/$port"
}
