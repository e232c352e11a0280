package org.zalvotix.admin.app

/** The states of the connection to OVH. */
enum class OvhState {
    NO_KEEPER,
    KEEPER_LOCKED,
    KEY_ELSEWHERE,
    NEED_APP,
    READY,
    WAITING,
    CHECKING,
    CONNECTED,
    EXPIRED,
    UNREACHABLE,
}
