/*
 * A closed set of stages for bringing this device into a network, each with a fixed label; Found,
 * Wrong and Blocked also carry text.
 */
package org.zalvotix.admin.app

// Where bringing this device into a network stands.
sealed class NetState(val label: String) {
    object Off : NetState("Off")
    object Connecting : NetState("Connecting")
    object Reconnecting : NetState("Reconnecting")
    object Done : NetState("Connected")
    class Found(val what: String) : NetState("Found")
    class Wrong(val what: String) : NetState("Not answering")
    class Blocked(val what: String) : NetState("Can't start")
}
