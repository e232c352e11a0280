package org.zalvotix.admin.model

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock

/** True when the unlock port answers at the recorded host, or at the server's
 *  own host when no usable one is recorded. */
internal fun Wizard.resumeUp(u: Unlock, sv: Server): Boolean {
    // The elvis covers a null host and ifBlank a blank one; both use sv.host.
    val host = u.host?.ifBlank { sv.host } ?: sv.host
    return p.net.tcpOpenDirect(host, u.port, 2500)
}
