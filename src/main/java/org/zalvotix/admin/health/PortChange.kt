/*
 * Names a changed port as port/proto; open when any address is a wildcard bind.
 */
package org.zalvotix.admin.health

class PortChange(val proto: String, val port: Int, val addresses: List<String>) {
    val label: String get() = "$port/$proto"
    val open: Boolean get() = addresses.any { it == "0.0.0.0" || it == "*" || it == "::" }
}
