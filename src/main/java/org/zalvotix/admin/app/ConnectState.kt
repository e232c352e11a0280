/*
 * Read-only snapshot of connect status: two flags plus relay and state strings.
 */
package org.zalvotix.admin.app

class ConnectState(
    val enrolled: Boolean,
    val enabled: Boolean,
    val relay: String,
    val state: String,
)
