/*
 * Asks OVH for this server's console link on the IO dispatcher, passes it to openConsoleUrl, and
 * turns any failure into a message for the user.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

/** Fetches the provider's console link for one server and opens it. */
internal suspend fun Controller.openConsole(
    s: Server,
    inBrowser: Boolean?,
    acc: ProviderAccount,
    keys: OvhKeys,
    pr: Provider
) {
    try {
        // A missing serviceName is passed as an empty string, so the call still goes to OVH.
        val u = withContext(p.io) { Ovh.consoleUrl(p.crypto, p.http, acc.endpoint, keys, pr.serviceName ?: "") }
        openConsoleUrl(s, u, inBrowser)
    } catch (f: Ovh.Failure) {
        // A code of zero or below is shown as "no answer".
        say("OVH didn't give a console link (${if (f.code > 0) f.code else "no answer"}). If the key expired, make a new one in Settings.", true)
    } catch (_: Exception) {
        say("Couldn't reach OVH.", true)
    }
}
