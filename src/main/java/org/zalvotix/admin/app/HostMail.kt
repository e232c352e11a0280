package org.zalvotix.admin.app

/**
 * Mail on the box you're on, five facts, and no advice.
 */
class HostMail(
    val outbound: OutboundPart,
    val ptr: PtrPart,
    val lists: ListsPart,
    val port25: LocalPort,
    val mailApp: String?
) {
    /** Something on this host already takes inbound mail: the mail app, or an OS port 25. */
    val listening: Boolean get() = mailApp != null || port25.used
}
