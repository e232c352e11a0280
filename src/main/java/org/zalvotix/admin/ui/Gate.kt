/*
 * Turns Controller state into the text shown while a server is still being checked under gating:
 * whether it is checking, how many of five steps are done, and a can't-reach line once its facts
 * are confirmed.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.status.Fmt

object Gate {
    fun checking(c: Controller, s: Server): Boolean = c.gating && !c.factsConfirmed(s)

    // (done, total) — the steps behind one server's "Checking…" line.
    fun progress(c: Controller, s: Server): Pair<Int, Int> {
        val r = c.reach[s.id]
        val reached = r != null && r != Reach.CHECKING && r != Reach.UNKNOWN
        val signedIn = !c.hasSsh(s) || c.sshMode[s.id] != null
        val vaultSet = ((c.p.serverSecrets as? LibreVaultSecrets)
            ?.vaultSetUp != null) || c.p.serverSecrets !is LibreVaultSecrets
        // Status also counts as known when the server is unreachable or has no SSH, so those
        // servers need no health doc to finish this step.
        val statusknown = c.health.docs[s.id] != null || r == Reach.UNREACHABLE || !c.hasSsh(s)
        val confirmed = c.factsConfirmed(s)
        val steps = listOf(reached, signedIn, vaultSet, statusknown, confirmed)
        return steps.count { it } to steps.size
    }
    fun line(c: Controller, s: Server): String {
        // Order matters here: an updating quiet line wins, then the vault-paused line, then step
        // progress such as "2 of 5".
        val q = c.health.doc(s)?.quiet?.takeIf { it.updating }?.line
        if (q != null) return q
        if (c.vaultPaused()) return c.vaultPausedLine()
        val (done, total) = progress(c, s)
        return "Checking ${s.name}… $done of $total · Restart and Shut down wait until it's done"
    }
    fun cantReach(c: Controller, s: Server): String? =
        if (c.gating && c.reach[s.id] == Reach.UNREACHABLE && c.factsConfirmed(s)) "Can't reach ${s.name}" else null
    fun cantReachWhy(c: Controller, s: Server): String? = c.sshNote[s.id]?.takeIf { it.isNotBlank() }
    fun age(c: Controller, s: Server): String? = c.lastGoodAt[s.id]?.let { "from ${Fmt.ago(it, c.p.now())}" }
}
