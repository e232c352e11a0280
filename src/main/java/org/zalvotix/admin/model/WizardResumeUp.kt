package org.zalvotix.admin.model

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.WizardResume

/** True when the unlock port answers at the recorded host, or at the server's
 *  own host when no usable one is recorded. */
internal fun Wizard.resumeUp(u: Unlock, sv: Server): Boolean {
    // The elvis covers a null host and ifBlank a blank one; both use sv.host.
    val host = u.host?.ifBlank { sv.host } ?: sv.host
    return p.net.tcpOpenDirect(host, u.port, 2500)
}

/** Pick up a wizard run for [sv]. If the box already answers on its unlock
 *  port, open the unlock instead of erasing it again; otherwise continue at [r]. */
internal suspend fun Wizard.resume(sv: Server, r: WizardResume, u: Unlock) {
    // The port probe runs on the IO dispatcher, not the caller's.
    val up = withContext(p.io) { resumeUp(u, sv) }
    if (up) {
        // Already asking for its disk password: offer the unlock and leave the
        // disk alone.
        clearCheckpoint()
        // Home is shown and sv selected before its unlock is opened.
        c.screen = Screen.Home
        c.select(sv.id)
        c.openUnlock(sv)
        c.say("${sv.name} is already encrypted and asking for its disk password. Unlock it here; nothing was erased again.")
    } else {
        // Not up yet: continue where the run left off.
        resumeAt(r, sv)
    }
}
