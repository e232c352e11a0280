package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.web.WebPolicy

/**
 * Open a panel session on [server] and run the re-sign script in the tab's terminal session. The script is
 * attempted only when the opened session carries a token. Afterwards the in-flight guard (resigning) is
 * released, and a failed sign-back is reported once per tab (resignToasted).
 */
internal suspend fun Controller.signBackInJob(tab: TermTab, server: Server, address: String) {
    // Stays false unless the script runs and reports success, so any early exit counts as a failed
    // sign-back.
    var ok = false
    try {
        val opened = withContext(p.io) { openedPanel(server, address) }
        // Only letters, digits, '-', '_' and '.' survive, so "ab c;1" becomes "abc1"; a failed
        // open leaves token null.
        val token = (opened.result as? AppResult.Ok<PanelSession>)?.value?.token?.filter { it.isLetterOrDigit() || it in "-_." }
        val panel = opened.result as? AppResult.Ok<PanelSession>
        val door = panel?.value?.gateUrl?.let { WebPolicy.doorUrl(it, tab.lastPath) }
        val script = token?.let { WebPolicy.resignScript(it, door) }
        // A null terminal session, or a run that does not return true, counts as failure.
        ok = script != null && tab.session?.run(script) == true
    } catch (e: Exception) {
        // Any failure counts as a failed sign-back and is reported below.
    }
    // Released after success or a caught exception, so a later sign-back can start.
    tab.resigning = false
    if (!ok && !tab.resignToasted) {
        tab.resignToasted = true
        say("Couldn't sign back in to ${server.name}", true)
    }
}
